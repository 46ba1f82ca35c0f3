/*
 * Checks the static helpers of root against device files that Phone.reset prepares and Phone.write
 * changes. The checks cover text parsing, step counting, piecewise file reads, the frequency cap
 * by index and the battery level.
 */
package com.DraveRix.Inteks.org;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

import host.Phone;

import static host.Phone.read;
import static org.junit.Assert.*;

public class RootRulesTest extends OnPhone {
	@Test
	public void parseMopsGivesMhzSlashVselPerStep() {
		// Each line's rate in Hz becomes MHz, so 300000000 gives 300, then a slash and the vsel,
		// and each step ends in ';'. Empty input still gives ';'.
		assertEquals("300/33;1000/68;", root.parseMops("1 rate=300000000 vsel=33\n2 rate=1000000000 vsel=68"));
		assertEquals(";", root.parseMops(""));
	}

	@Test
	public void vselCountNeedsAtLeastTwoSteps() throws Exception {
		assertEquals(0, root.GetVselCount());
		Phone.write(OC + "mpu_opps", "1 rate=300000000 vsel=33");
		assertEquals(0, root.GetVselCount());
		Phone.write(OC + "mpu_opps", "1 rate=300000000 vsel=33\n2 rate=600000000 vsel=48");
		assertEquals(2, root.GetVselCount());
	}

	@Test
	public void catJoinsAFileThatArrivesInPieces() throws Exception {
		new File(OC).mkdir();
		// The named pipe makes the writer's pause visible, so Cat must keep reading until the
		// writer closes. The trailing newline is dropped from the result.
		new ProcessBuilder("mkfifo", OC + "mpu_opps").start().waitFor();
		new ProcessBuilder("sh", "-c", "{ printf '1 rate=300000000 vsel=33'; sleep 0.3; printf '\\n2 rate=600000000 vsel=48\\n'; } > " + OC + "mpu_opps").start();
		assertEquals("1 rate=300000000 vsel=33\n2 rate=600000000 vsel=48", root.Cat(OC + "mpu_opps"));
	}

	@Test
	public void scalingCapTakesOnlyTheIndexesBelowTheTop() throws Exception {
		// Slot 0 is null, so indexes 1 to 4 map to 300000 to 1000000, and index 3 picks 800000.
		assertArrayEquals(new String[] { null, "300000", "600000", "800000", "1000000" }, root.GetAviableFreq());
		root.UserMaxScalingIndex = 3;
		assertEquals("800000", root.SetScaling2Max());
		assertEquals("800000", read(CPU + "scaling_max_freq"));
		root.UserMaxScalingIndex = 4;
		assertEquals("1000000", root.SetScaling2Max());
		assertEquals("300000", root.SetScaling2Low());
		Phone.write(CPU + "scaling_available_frequencies", "");
		// An empty list makes SetScaling2Max return "" and leave the 300000 that SetScaling2Low
		// just wrote.
		assertEquals("", root.SetScaling2Max());
		assertEquals("300000", read(CPU + "scaling_max_freq"));
	}

	@Test
	public void battLevelPrefersChargeCounterAndCountsPluggedAsFull() throws Exception {
		// Without charge_counter, level 45 of scale 50 gives 90. Any plugged value gives 100, and
		// so does an intent with no extras. A charge_counter file wins over the intent: 41 yields
		// 42.
		assertEquals(90, root.GetBattLevel(new Intent().putExtra("level", 45).putExtra("scale", 50)));
		assertEquals(100, root.GetBattLevel(new Intent().putExtra("level", 45).putExtra("scale", 50).putExtra("plugged", 1)));
		assertEquals(100, root.GetBattLevel(new Intent()));
		Phone.write("/sys/class/power_supply/battery/charge_counter", "41");
		assertEquals(42, root.GetBattLevel(new Intent().putExtra("level", 45).putExtra("scale", 50)));
	}
}
