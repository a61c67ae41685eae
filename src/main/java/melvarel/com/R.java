package melvarel.com;

/** Application-specific resources. */
public final class R {
  private R() {}
public static final class drawable {
private drawable() {}
public static int icon=0x7f070728;
}
public static final class string {
private string() {}
public static int dcloud_privacy_prompt_accept_button_text=0x7f0e0117; //stringres:dcloud_privacy_prompt_accept_button_text
public static int dcloud_privacy_prompt_message=0x7f0e0119; //stringres:dcloud_privacy_prompt_message
public static int dcloud_privacy_prompt_refuse_button_text=0x7f0e011a; //stringres:dcloud_privacy_prompt_refuse_button_text
public static int dcloud_privacy_prompt_title=0x7f0e011b; //stringres:dcloud_privacy_prompt_title
public static int dcloud_second_privacy_prompt_accept_button_text=0x7f0e0122; //stringres:dcloud_second_privacy_prompt_accept_button_text
public static int dcloud_second_privacy_prompt_message=0x7f0e0123; //stringres:dcloud_second_privacy_prompt_message
public static int dcloud_second_privacy_prompt_refuse_button_text=0x7f0e0124; //stringres:dcloud_second_privacy_prompt_refuse_button_text
public static int dcloud_second_privacy_prompt_title=0x7f0e0125; //stringres:dcloud_second_privacy_prompt_title
public static int app_name=0x7f0e002f; //stringres:app_name
}
public static final class style {
private style() {}
public static int DCloudActivityTheme=0x7f0f00a8; //styleres:DCloudActivityTheme
public static int DCloudTranslucentTheme=0x7f0f00ab; //styleres:DCloudTranslucentTheme
}
}
