package com.DraveRix.Inteks.org;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ico_gin_task_0=0x7f020000;
        public static final int ico_gin_task_1=0x7f020001;
        public static final int ico_gin_task_2=0x7f020002;
        public static final int ico_gin_task_3=0x7f020003;
        public static final int ico_gin_task_4=0x7f020004;
        public static final int ico_gin_task_5=0x7f020005;
        public static final int ico_vsel1=0x7f020006;
        public static final int ico_vsel2=0x7f020007;
        public static final int ico_vsel3=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int icon_dark=0x7f02000a;
        public static final int icon_light=0x7f02000b;
        public static final int icon_medium=0x7f02000c;
        public static final int iconred=0x7f02000d;
        public static final int iconyellow=0x7f02000e;
        public static final int levellist=0x7f02000f;
    }
    public static final class id {
        public static final int Button01=0x7f08000f;
        public static final int Button02=0x7f08001a;
        public static final int ButtonApplyQuit=0x7f080016;
        public static final int ButtonDefaults=0x7f080026;
        public static final int ButtonGovClose=0x7f080009;
        public static final int ButtonNormalReboot=0x7f080007;
        public static final int ButtonSett=0x7f080008;
        public static final int ButtonStabilityTest=0x7f08001e;
        public static final int ButtonUltra=0x7f080006;
        public static final int CheckBox01=0x7f08001b;
        public static final int CheckBox02=0x7f08001f;
        public static final int CheckBox03=0x7f08000e;
        public static final int CheckBox04=0x7f08000d;
        public static final int CheckBoxMinMem=0x7f08001d;
        public static final int CheckBoxSDSpeed=0x7f08001c;
        public static final int CheckSpeedIcon=0x7f080024;
        public static final int EditText03=0x7f080015;
        public static final int LinearLayout01=0x7f080002;
        public static final int MenueFastReboot=0x7f08002d;
        public static final int MenueReboot=0x7f08002e;
        public static final int MenueReloadOverclock=0x7f08002f;
        public static final int RelativeLayout01=0x7f08000c;
        public static final int ScrollView01=0x7f08000a;
        public static final int Spinner01=0x7f080017;
        public static final int Spinner03=0x7f080025;
        public static final int SpinnerBattThreshold=0x7f080023;
        public static final int SpinnerBattVsel=0x7f080022;
        public static final int SpinnerTimerInterval=0x7f080020;
        public static final int TextView02=0x7f080012;
        public static final int TextView07=0x7f080019;
        public static final int TextView08=0x7f080014;
        public static final int TextViewThreshold=0x7f080005;
        public static final int ToggleButtonVsel2=0x7f080001;
        public static final int absoluteLayout1=0x7f080003;
        public static final int ad=0x7f08000b;
        public static final int checkBoxBattLimitTresh=0x7f080018;
        public static final int checkBoxBattLimitVsel=0x7f080021;
        public static final int contentlayout=0x7f08002a;
        public static final int group01=0x7f08002c;
        public static final int imageView1=0x7f080027;
        public static final int linearLayout1=0x7f080028;
        public static final int linearLayout2=0x7f080029;
        public static final int menueDonate=0x7f080030;
        public static final int menueJitOn=0x7f080031;
        public static final int radioButton1=0x7f08002b;
        public static final int seekBar1=0x7f080011;
        public static final int seekBarGetThres=0x7f080004;
        public static final int textView1=0x7f080010;
        public static final int textView2=0x7f080013;
        public static final int toggleButtonPerf=0x7f080000;
    }
    public static final class layout {
        public static final int governorselect=0x7f030000;
        public static final int main=0x7f030001;
        public static final int notify=0x7f030002;
        public static final int prefs=0x7f030003;
    }
    public static final class menu {
        public static final int mymenu=0x7f070000;
    }
    public static final class raw {
        public static final int busybox=0x7f040000;
        public static final int overclock=0x7f040001;
        public static final int overclock22=0x7f040002;
    }
    public static final class string {
        public static final int SettingCheckBattLimitVSel=0x7f050000;
        public static final int SettingCheckBattSetThreshold=0x7f050001;
    }
    public static final class style {
        public static final int FullHeightDialog=0x7f060000;
    }
}
