package de.zallerio.laptime;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int aboutMsg=0x7f050037;
        public static final int aboutTitle=0x7f050036;
        public static final int aksEnableGPS=0x7f05000f;
        public static final int app_name=0x7f050000;
        public static final int btnClose=0x7f050018;
        public static final int btnConfig=0x7f050019;
        public static final int btnPlay=0x7f050017;
        public static final int btnRecord=0x7f050013;
        public static final int btnStop=0x7f050014;
        public static final int btnStopPlay=0x7f050016;
        public static final int btnStopRec=0x7f050015;
        public static final int cancel=0x7f050006;
        public static final int cant_read_folder=0x7f050002;
        public static final int chooseFile=0x7f050010;
        public static final int create=0x7f050007;
        public static final int err=0x7f050009;
        public static final int file_dialog=0x7f05000b;
        public static final int file_name=0x7f050005;
        public static final int flugModusAn=0x7f05001b;
        public static final int flugModusAus=0x7f05001c;
        public static final int location=0x7f050001;
        public static final int menuAbout=0x7f050012;
        public static final int menuExit=0x7f050011;
        public static final int ncancel=0x7f05000a;
        public static final int nnew=0x7f050003;
        public static final int noLocation=0x7f05000d;
        public static final int noLocationManager=0x7f05000c;
        public static final int noProvider=0x7f05000e;
        public static final int no_data=0x7f050008;
        public static final int select=0x7f050004;
        public static final int set_preferences=0x7f05001a;
        public static final int sumBTpair=0x7f050026;
        public static final int sumBTstart=0x7f050025;
        public static final int sumCompass=0x7f05002d;
        public static final int sumFM=0x7f05001f;
        public static final int sumGMeter=0x7f05002f;
        public static final int sumKmRpm=0x7f050033;
        public static final int sumMap=0x7f05002b;
        public static final int sumOverview=0x7f050029;
        public static final int sumRecPlay=0x7f050035;
        public static final int sumThrottle=0x7f050031;
        public static final int titleBluetooth=0x7f050020;
        public static final int titleCompass=0x7f05002c;
        public static final int titleFMMain=0x7f05001d;
        public static final int titleFMSub=0x7f05001e;
        public static final int titleGMeter=0x7f05002e;
        public static final int titleGPS=0x7f050023;
        public static final int titleGPSchoose=0x7f050024;
        public static final int titleKmRpm=0x7f050032;
        public static final int titleMap=0x7f05002a;
        public static final int titleODB2=0x7f050021;
        public static final int titleODB2choose=0x7f050022;
        public static final int titleOverview=0x7f050028;
        public static final int titleRecPlay=0x7f050034;
        public static final int titleThrottle=0x7f050030;
        public static final int titleViewMain=0x7f050027;
    }
    public static final class id {
        public static final int buttonClick=0x7f080011;
        public static final int fdButtonCancel=0x7f080009;
        public static final int fdButtonCreate=0x7f08000a;
        public static final int fdButtonListCancel=0x7f080004;
        public static final int fdButtonNew=0x7f080003;
        public static final int fdButtonSelect=0x7f080005;
        public static final int fdEditTextFile=0x7f080008;
        public static final int fdLinearLayoutCreate=0x7f080006;
        public static final int fdLinearLayoutList=0x7f080001;
        public static final int fdLinearLayoutSelect=0x7f080002;
        public static final int fdfilesize=0x7f08000e;
        public static final int fdrowimage=0x7f08000c;
        public static final int fdrowtext=0x7f08000d;
        public static final int layout=0x7f08000f;
        public static final int path=0x7f08000b;
        public static final int preview=0x7f080010;
        public static final int relativeLayout01=0x7f080000;
        public static final int textViewFilename=0x7f080007;
    }
    public static final class array {
        public static final int listKmHValues=0x7f070001;
        public static final int listkmHEntries=0x7f070000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class color {
        public static final int black=0x7f060002;
        public static final int blue=0x7f060005;
        public static final int gray=0x7f060000;
        public static final int green=0x7f060004;
        public static final int red=0x7f060003;
        public static final int white=0x7f060001;
    }
    public static final class drawable {
        public static final int black=0x7f02000a;
        public static final int blue=0x7f02000f;
        public static final int darkgray=0x7f020009;
        public static final int file=0x7f020000;
        public static final int folder=0x7f020001;
        public static final int gauge=0x7f020002;
        public static final int gauge_100=0x7f020003;
        public static final int gauge_org=0x7f020004;
        public static final int gray=0x7f020010;
        public static final int ic_menu_download=0x7f020005;
        public static final int ic_menu_load=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int lightgray=0x7f02000c;
        public static final int red=0x7f02000b;
        public static final int stoppuhr=0x7f020008;
        public static final int white=0x7f02000d;
        public static final int yellow=0x7f02000e;
    }
    public static final class layout {
        public static final int devicesavailabletextview=0x7f030000;
        public static final int file_dialog_main=0x7f030001;
        public static final int file_dialog_row=0x7f030002;
        public static final int main=0x7f030003;
    }
}
