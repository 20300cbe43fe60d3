package com.tortania.in2;

public final class R {
    private R() { }
    public static final class color {
        private color() { }
        public static int in2_green = 2131034218;
        public static int in2_green_light = 2131034219;
        public static int in2_guidance = 2131034220;
        public static int in2_ink = 2131034221;
        public static int in2_line = 2131034222;
        public static int in2_muted = 2131034223;
        public static int in2_navy = 2131034224;
        public static int in2_page = 2131034225;
        public static int in2_text = 2131035076;
        public static int uin2local_launcher_background = 2131035075;
    }
    public static final class drawable {
        private drawable() { }
        public static int uin2local_launcher_foreground = 2131165436;
    }
    public static final class id {
        private id() { }
        public static int accept_radio = 2131230736;
        public static int acceptance_group = 2131230737;
        public static int claim_code = 2131230846;
        public static int claim_continue = 2131230847;
        public static int claim_phone = 2131230848;
        public static int claim_root = 2131230849;
        public static int claim_self = 2131230850;
        public static int claim_status = 2131230851;
        public static int completion_card_container = 2131230858;
        public static int completion_card_name = 2131230859;
        public static int completion_card_preview = 2131230860;
        public static int completion_card_title = 2131230861;
        public static int completion_card_type = 2131230862;
        public static int completion_coordinates_row = 2131230863;
        public static int completion_email = 2131230864;
        public static int completion_full_preview = 2131230865;
        public static int completion_full_title = 2131230866;
        public static int completion_latitude = 2131230867;
        public static int completion_location_button = 2131230868;
        public static int completion_location_title = 2131230869;
        public static int completion_longitude = 2131230870;
        public static int completion_photo_button = 2131230871;
        public static int completion_refresh_schedule_section = 2131230872;
        public static int completion_root = 2131230873;
        public static int completion_schedule_button = 2131230874;
        public static int completion_schedule_summary = 2131230875;
        public static int completion_status = 2131230876;
        public static int completion_store_summary = 2131230877;
        public static int completion_submit = 2131230878;
        public static int completion_uin2_preview_button = 2131230879;
        public static int continue_button = 2131230887;
        public static int decline_radio = 2131230901;
        public static int legal_intro = 2131231002;
        public static int legal_scroll = 2131231003;
        public static int legal_status = 2131231004;
        public static int legal_terms = 2131231005;
        public static int main_root = 2131231013;
        public static int main_title = 2131231014;
        public static int motor_form_panel = 2131231050;
        public static int motor_password_change_button = 2131231051;
        public static int motor_private_portal_button = 2131231052;
        public static int motor_referral_button = 2131231053;
        public static int motor_top_back = 2131231054;
        public static int motor_top_root = 2131231055;
        public static int motor_top_status = 2131231056;
        public static int motor_top_web = 2131231057;
        public static int motor_visit_button = 2131231058;
        public static int motor_weekly_top_button = 2131231059;
        public static int pending_group_button = 2131231137;
        public static int pending_list = 2131231138;
        public static int pending_recover_button = 2131231139;
        public static int pending_sort_button = 2131231140;
        public static int pending_status = 2131231141;
        public static int pending_zone_button = 2131231142;
        public static int self_continue = 2131231185;
        public static int self_details = 2131231186;
        public static int self_phone = 2131231187;
        public static int self_root = 2131231188;
        public static int self_schedule_button = 2131231189;
        public static int self_schedule_summary = 2131231190;
        public static int self_status = 2131231191;
        public static int self_store_name = 2131231192;
        public static int self_type_button = 2131231193;
        public static int self_type_summary = 2131231194;
        public static int self_verify_phone = 2131231195;
        public static int self_wants_products = 2131231196;
        public static int staff_additional_data = 2131231223;
        public static int staff_create_button = 2131231224;
        public static int staff_follow_up_contact = 2131231225;
        public static int staff_form_panel = 2131231226;
        public static int staff_login = 2131231227;
        public static int staff_login_button = 2131231228;
        public static int staff_login_panel = 2131231229;
        public static int staff_mock_card_image = 2131231230;
        public static int staff_mock_close_button = 2131231231;
        public static int staff_mock_nearby_image = 2131231232;
        public static int staff_mock_other_name = 2131231233;
        public static int staff_mock_other_type = 2131231234;
        public static int staff_mock_root = 2131231235;
        public static int staff_mock_store_name = 2131231236;
        public static int staff_mock_store_type = 2131231237;
        public static int staff_password = 2131231238;
        public static int staff_pending_button = 2131231239;
        public static int staff_pending_summary = 2131231240;
        public static int staff_phone = 2131231241;
        public static int staff_root = 2131231242;
        public static int staff_save_local_button = 2131231243;
        public static int staff_schedule_button = 2131231244;
        public static int staff_schedule_summary = 2131231245;
        public static int staff_status = 2131231246;
        public static int staff_store_name = 2131231247;
        public static int staff_subtitle = 2131231248;
        public static int staff_title = 2131231249;
        public static int staff_type_button = 2131231250;
        public static int staff_type_summary = 2131231251;
        public static int staff_visit_button = 2131231252;
        public static int staff_visit_card_container = 2131231253;
        public static int staff_visit_card_name = 2131231254;
        public static int staff_visit_card_preview = 2131231255;
        public static int staff_visit_card_title = 2131231256;
        public static int staff_visit_card_type = 2131231257;
        public static int staff_visit_close_button = 2131231258;
        public static int staff_visit_coordinates_container = 2131231259;
        public static int staff_visit_email = 2131231260;
        public static int staff_visit_full_preview = 2131231261;
        public static int staff_visit_full_title = 2131231262;
        public static int staff_visit_latitude = 2131231263;
        public static int staff_visit_location_button = 2131231264;
        public static int staff_visit_longitude = 2131231265;
        public static int staff_visit_mock_button = 2131231266;
        public static int staff_visit_motor_additional_title = 2131231267;
        public static int staff_visit_motor_password_change_button = 2131231268;
        public static int staff_visit_motor_private_portal_button = 2131231269;
        public static int staff_visit_motor_referral_button = 2131231270;
        public static int staff_visit_motor_weekly_top_button = 2131231271;
        public static int staff_visit_name = 2131231272;
        public static int staff_visit_phone = 2131231273;
        public static int staff_visit_photo_button = 2131231274;
        public static int staff_visit_root = 2131231275;
        public static int staff_visit_save_button = 2131231276;
        public static int staff_visit_schedule_button = 2131231277;
        public static int staff_visit_schedule_summary = 2131231278;
        public static int staff_visit_status = 2131231279;
        public static int staff_visit_submit_button = 2131231280;
        public static int staff_visit_title = 2131231281;
        public static int staff_visit_type_button = 2131231282;
        public static int staff_visit_type_confirm_button = 2131231283;
        public static int staff_visit_type_summary = 2131231284;
        public static int submission_success_email = 2131231296;
    }
    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
        public static int activity_motor_weekly_top = 2131427357;
        public static int activity_public_claim = 2131427358;
        public static int activity_public_completion = 2131427359;
        public static int activity_public_self_enrollment = 2131427360;
        public static int activity_staff_draft = 2131427361;
        public static int dialog_pending_businesses = 2131427378;
        public static int dialog_public_submission_success = 2131427379;
        public static int dialog_staff_uin2_mock = 2131427380;
        public static int dialog_staff_visit_enrollment = 2131427381;
    }
    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131558400;
    }
    public static final class string {
        private string() { }
        public static int accept = 2131689499;
        public static int app_name = 2131689501;
        public static int continue_label = 2131689537;
        public static int decline = 2131689538;
        public static int legal_intro = 2131689547;
        public static int legal_terms = 2131689548;
        public static int legal_title = 2131689549;
        public static int main_title_registration = 2131689567;
        public static int main_title_revision = 2131689568;
    }
    public static final class style {
        private style() { }
        public static int IN2CoordinateField = 2131755301;
        public static int IN2Field = 2131755302;
        public static int IN2PreviewTitle = 2131755303;
        public static int Theme_IN2 = 2131755630;
    }
    public static final class xml {
        private xml() { }
        public static int file_paths = 2131886080;
    }
}
