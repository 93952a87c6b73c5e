package co.mirenix.liveauction.app;

import java.util.Locale;

public class AuctionConfig {

	public static String getMainPageUrl() {
		String MainPageUrl="https://www.lotfloor.example/mweb.jsp";
		// Compares by reference, so only the shared Locale.CHINA instance matches, not an equal
		// locale built elsewhere.
		if(Locale.getDefault()==Locale.CHINA){
			MainPageUrl="https://cn.lotfloor.example/mweb.jsp";
		}
		return MainPageUrl;
	}

	public static String getVoiceConfigUrl() {
		String VoiceConfigUrl="https://www.lotfloor-cfg.example/auction.json";
		if(Locale.getDefault()==Locale.CHINA){
			VoiceConfigUrl="https://cn.lotfloor-cfg.example/auction.json";
		}
		// The auction.voiceConfigUrl setting points it at another server, such as this machine's.
		return System.getProperty("auction.voiceConfigUrl", VoiceConfigUrl);
	}
}
