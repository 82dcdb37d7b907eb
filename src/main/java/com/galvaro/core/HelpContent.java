/*
 * Holds the Turkish help screen texts as constant arrays with no logic.
 */
package com.galvaro.core;

/** Help screen texts. */
public final class HelpContent {
    /**
     * TITLES and STEPS pair by index, three each. The steps cover choosing the mode, framing only
     * the game's own subtitle in the camera, and starting with a confirmation step in TV mode.
     */
    public static final String[] TITLES = {"Ekranını seç", "Alanı seç", "Oyuna dön"};
    public static final String[] STEPS = {
            "Telefonda çeviri ücretsiz. TV için QR okut; TV üzerinde çeviri Premium kapsamındadır.",
            "Telefonu sabitle. Kamerada yalnızca oyunun özgün altyazısını çerçevele.",
            "Dili seç ve başlat. TV modunda önce HDMI test yazısını oyunun üzerinde gördüğünü onayla."
    };
    /**
     * QUESTIONS and ANSWERS pair by index, six each, so a new question needs its answer at the
     * same position. The answers cover free phone mode, TV pairing, the network need, camera
     * focus, translations read back and reconnecting.
     */
    public static final String[] QUESTIONS = {
            "Telefon modu ücretsiz mi?", "TV bağlantısı",
            "İnternet gerekli mi?", "Kamera net değilse?",
            "Çeviri kendini okuyorsa?", "Bağlantı kesilirse?"
    };
    public static final String[] ANSWERS = {
            "Evet. TV bağlantısı, üyelik, abonelik ve deneme başlatmak gerekmez. TV’ye çeviri göndermek TV Premium kapsamındadır.",
            "HDMI üzerine yazı gösterebilen Android TV ve aynı güvenilir ağ gerekir. Harici Android kutusu diğer HDMI girişinin üzerine yazamaz. QR eşleştirme ve HDMI testi ücretsizdir.",
            "Dil modellerinin ilk indirmesi ve TV aboneliğinin doğrulanması için gerekir. Çeviri telefonda işlenir; görüntü buluta gönderilmez.",
            "Lensi temizle, yansımayı azalt, telefonu sabitle ve yeniden odaklama simgesine dokun. Gerekirse kamerayı yaklaştırıp alanı tekrar seç.",
            "Okuma alanında yalnızca oyunun özgün altyazısı kalsın. Ayarlar > Altyazı bölümünden TV çevirisini bu alanın dışına taşı.",
            "Telefon ve TV’nin aynı ağda olduğunu, TV alıcısının açık kaldığını kontrol et. Ayarlar’dan yeniden bağlanabilirsin. Telefon modu TV bağlantısı olmadan çalışır."
    };

    private HelpContent() {}
}
