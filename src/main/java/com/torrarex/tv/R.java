package com.torrarex.tv;

public final class R {
	private R(){}
	public static final class drawable{
		private drawable(){}
		public static int ic_tv=2130968576;
		public static int tv_banner=2130968589;
		public static int tv_button=2130968590;
	}
	public static final class string{
		private string(){}
		public static int app_name=2131230720;
		public static int tv_about_body=2131230722;
		public static int tv_about_privacy=2131230723;
		public static int tv_active=2131230724;
		public static int tv_active_detail=2131230725;
		public static int tv_authorization_invalid=2131230726;
		public static int tv_authorization_invalid_detail=2131230727;
		public static int tv_build_badge=2131230728;
		public static int tv_cancel=2131230729;
		public static int tv_check_updates=2131230730;
		public static int tv_close=2131230731;
		public static int tv_code_unavailable=2131230732;
		public static int tv_confirming_state=2131230733;
		public static int tv_connecting=2131230734;
		public static int tv_data_notice_qr=2131230735;
		public static int tv_demo_approve=2131230736;
		public static int tv_demo_badge=2131230737;
		public static int tv_demo_disconnect=2131230738;
		public static int tv_demo_display_body=2131230739;
		public static int tv_demo_display_title=2131230740;
		public static int tv_demo_entry_detail=2131230741;
		public static int tv_demo_fullscreen_return=2131230742;
		public static int tv_demo_lease_badge=2131230743;
		public static int tv_demo_pairing_detail=2131230744;
		public static int tv_demo_publish=2131230745;
		public static int tv_demo_publish_queued=2131230746;
		public static int tv_demo_reconnect=2131230747;
		public static int tv_demo_reset=2131230748;
		public static int tv_demo_revoke=2131230749;
		public static int tv_demo_start=2131230750;
		public static int tv_demo_theme=2131230751;
		public static int tv_demo_title=2131230752;
		public static int tv_demo_tools=2131230753;
		public static int tv_demo_waiting=2131230754;
		public static int tv_device_info=2131230755;
		public static int tv_device_info_body=2131230756;
		public static int tv_display_paused=2131230757;
		public static int tv_display_paused_detail=2131230758;
		public static int tv_error=2131230759;
		public static int tv_error_detail=2131230760;
		public static int tv_exit=2131230761;
		public static int tv_exit_back=2131230762;
		public static int tv_exit_confirm=2131230763;
		public static int tv_exit_confirm_detail=2131230764;
		public static int tv_fullscreen=2131230765;
		public static int tv_fullscreen_return=2131230766;
		public static int tv_intro=2131230767;
		public static int tv_invalid_content=2131230768;
		public static int tv_invalid_content_detail=2131230769;
		public static int tv_local_state_error=2131230770;
		public static int tv_local_state_error_detail=2131230771;
		public static int tv_not_configured=2131230772;
		public static int tv_not_configured_detail=2131230773;
		public static int tv_not_synced=2131230774;
		public static int tv_offline=2131230775;
		public static int tv_offline_cached=2131230776;
		public static int tv_offline_empty=2131230777;
		public static int tv_offline_overlay=2131230778;
		public static int tv_pair_again=2131230779;
		public static int tv_pair_code=2131230780;
		public static int tv_pair_fallback=2131230781;
		public static int tv_pairing=2131230782;
		public static int tv_pairing_denied=2131230783;
		public static int tv_pairing_denied_detail=2131230784;
		public static int tv_pairing_detail=2131230785;
		public static int tv_pairing_expired=2131230786;
		public static int tv_pairing_expired_detail=2131230787;
		public static int tv_pairing_expires=2131230788;
		public static int tv_pairing_recovery=2131230789;
		public static int tv_privacy_demo=2131230790;
		public static int tv_processing=2131230791;
		public static int tv_qr_description=2131230792;
		public static int tv_remote_hint=2131230793;
		public static int tv_renderer_error=2131230794;
		public static int tv_renderer_error_detail=2131230795;
		public static int tv_renderer_package_error=2131230796;
		public static int tv_renderer_package_error_detail=2131230797;
		public static int tv_renderer_upgrade=2131230798;
		public static int tv_renderer_upgrade_detail=2131230799;
		public static int tv_reopen_detail=2131230800;
		public static int tv_retry=2131230801;
		public static int tv_retry_unbind=2131230802;
		public static int tv_retry_wait=2131230803;
		public static int tv_revoked=2131230804;
		public static int tv_revoked_detail=2131230805;
		public static int tv_service_disabled=2131230806;
		public static int tv_settings=2131230807;
		public static int tv_start_pairing=2131230808;
		public static int tv_step_one=2131230809;
		public static int tv_step_three=2131230810;
		public static int tv_step_two=2131230811;
		public static int tv_sync_unavailable=2131230812;
		public static int tv_title=2131230813;
		public static int tv_unbind=2131230814;
		public static int tv_unbind_confirm=2131230815;
		public static int tv_unbind_confirm_detail=2131230816;
		public static int tv_unbind_confirming=2131230817;
		public static int tv_unbind_save_failed=2131230818;
		public static int tv_unbind_saved_deferred=2131230819;
		public static int tv_unbind_saving=2131230820;
		public static int tv_unbind_unconfirmed=2131230821;
		public static int tv_unbind_unconfirmed_detail=2131230822;
		public static int tv_unpaired=2131230823;
		public static int tv_unpaired_detail=2131230824;
		public static int tv_waiting=2131230825;
		public static int tv_waiting_button=2131230826;
		public static int tv_waiting_detail=2131230827;
		public static int tv_waiting_display=2131230828;
	}
	public static final class color{
		private color(){}
		public static int tv_background=2130837508;
		public static int tv_focus=2130837509;
		public static int tv_muted=2130837510;
		public static int tv_outline=2130837511;
		public static int tv_panel=2130837512;
		public static int tv_text=2130837513;
	}
	public static final class style{
		private style(){}
		public static int Theme_TorrarexTv=2131296261;
	}
	public static final class xml{
		private xml(){}
		public static int data_extraction_rules=2131427328;
		public static int network_security_config=2131427329;
	}
}
