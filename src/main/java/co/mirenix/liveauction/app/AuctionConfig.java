/*
 * Picks the main page URL and the voice configuration URL by the JVM default locale. Only an exact
 * match with Locale.CHINA switches to the alternate hosts.
 */
package co.mirenix.liveauction.app;

import java.util.Locale;

public class AuctionConfig {

	public static String getMainPageUrl() {
		String MainPageUrl="https://www.lotfloor.example/mweb.jsp";
		// Locale.equals compares language, country and variant, so zh_TW or plain zh keep the
		// default host.
		if(Locale.CHINA.equals(Locale.getDefault())){
			MainPageUrl="https://cn.lotfloor.example/mweb.jsp";
		}
		return MainPageUrl;
	}

	public static String getVoiceConfigUrl() {
		String VoiceConfigUrl="https://www.lotfloor-cfg.example/auction.json";
		if(Locale.CHINA.equals(Locale.getDefault())){
			VoiceConfigUrl="https://cn.lotfloor-cfg.example/auction.json";
		}
		// The auction.voiceConfigUrl setting points it at another server, such as this machine's.
		return System.getProperty("auction.voiceConfigUrl", VoiceConfigUrl);
	}
}
