package com.example.facedoctor;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int app_logo = 2131165263;
        public static int app_logo_transparent = 2131165264;
        public static int dr_shruti_shah = 2131165273;
        public static int ic_face_doctor_logo = 2131165280;
        public static int ic_launcher_background = 2131165281;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131558430;
    }
    public static final class style {
        private style() {}
        public static int Theme_FaceDoctor = 2131624206;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
