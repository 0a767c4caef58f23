package com.vk.id.captcha;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int fade_in = 0x7f010018;

        public static int fade_out = 0x7f010019;
    }

    public static final class color {
        private color() {
        }

        public static int vk_background_accent = 0x7f050060;

        public static int vk_background_modal = 0x7f050061;

        public static int vk_background_tint = 0x7f050062;

        public static int vk_text_contrast = 0x7f050063;

        public static int vk_text_primary = 0x7f050064;

        public static int vk_text_subhead = 0x7f050065;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int antenna = 0x7f07004f;

        public static int logo_vkid = 0x7f070060;

        public static int vk_button_bg = 0x7f070072;

        public static int vk_captcha_dialog_bg = 0x7f070073;

        public static int vk_captcha_dialog_bg_inset = 0x7f070074;

        public static int vk_captcha_progress_bar = 0x7f070075;
    }

    public static final class id {
        private id() {
        }

        public static int antenna = 0x7f080040;

        public static int error_description = 0x7f080061;

        public static int error_title = 0x7f080062;

        public static int progress_bar = 0x7f080094;

        public static int retry_btn = 0x7f08009a;

        public static int vkid_logo = 0x7f0800e7;

        public static int webview = 0x7f0800e8;
    }

    public static final class layout {
        private layout() {
        }

        public static int vk_captcha_no_internet_fragment = 0x7f0b003d;

        public static int vkcaptcha_activity = 0x7f0b003e;
    }

    public static final class string {
        private string() {
        }

        public static int vk_loading_error = 0x7f0d00db;

        public static int vk_loading_error_description = 0x7f0d00dc;

        public static int vk_retry = 0x7f0d00dd;
    }

    public static final class style {
        private style() {
        }

        public static int VKCaptchaTheme = 0x7f0e013b;
    }
}
