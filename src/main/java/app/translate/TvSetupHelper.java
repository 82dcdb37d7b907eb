/*
 * Holds fixed Turkish text for a three-step TV setup guide and a six-entry FAQ, and checks whether
 * an incoming connection looks local. isValidEndpoint refuses any request that carries an origin,
 * then requires both the peer address and the Host header to be private IPv4 literals, tested
 * through isPrivateIpv4.
 */
package app.translate;

import java.net.URI;

public abstract class TvSetupHelper {
    /**
     * STEP_TITLES and STEP_HINTS have three entries each, and FAQ_QUESTIONS and FAQ_ANSWERS have
     * six each, so one index selects matching entries within a pair; a new entry belongs in both
     * arrays of its pair.
     */
    public static final String[] STEP_TITLES = {
        "Ekranını seç", "Alanı seç", "Oyuna dön"
    };
    public static final String[] STEP_HINTS = {
        "Telefonda çeviri ücretsiz. TV için QR okut; TV üzerinde çeviri Premium kapsamındadır.",
        "Telefonu sabitle. Kamerada yalnızca oyunun özgün altyazısını çerçevele.",
        "Dili seç ve başlat. TV modunda önce HDMI test yazısını oyunun üzerinde gördüğünü onayla."
    };
    public static final String[] FAQ_QUESTIONS = {
        "Telefon modu ücretsiz mi?",
        "TV bağlantısı",
        "İnternet gerekli mi?",
        "Kamera net değilse?",
        "Çeviri kendini okuyorsa?",
        "Bağlantı kesilirse?"
    };
    public static final String[] FAQ_ANSWERS = {
        "Evet. TV bağlantısı, üyelik, abonelik ve deneme başlatmak gerekmez. TV’ye çeviri göndermek TV Premium kapsamındadır.",
        "HDMI üzerine yazı gösterebilen Android TV ve aynı güvenilir ağ gerekir. Harici Android kutusu diğer HDMI girişinin üzerine yazamaz. QR eşleştirme ve HDMI testi ücretsizdir.",
        "Dil modellerinin ilk indirmesi ve TV aboneliğinin doğrulanması için gerekir. Çeviri telefonda işlenir; görüntü buluta gönderilmez.",
        "Lensi temizle, yansımayı azalt, telefonu sabitle ve yeniden odaklama simgesine dokun. Gerekirse kamerayı yaklaştırıp alanı tekrar seç.",
        "Okuma alanında yalnızca oyunun özgün altyazısı kalsın. Ayarlar > Altyazı bölümünden TV çevirisini bu alanın dışına taşı.",
        "Telefon ve TV’nin aynı ağda olduğunu, TV alıcısının açık kaldığını kontrol et. Ayarlar’dan yeniden bağlanabilirsin. Telefon modu TV bağlantısı olmadan çalışır."
    };

    /**
     * True only when origin is null or empty, remoteAddress is a private IPv4 literal, and
     * hostHeader is a bare private IPv4 host of at most 64 characters with an optional port.
     */
    public static boolean isValidEndpoint(
        final String remoteAddress,
        final String hostHeader,
        final String origin
    ) {
        if (origin != null && !origin.isEmpty()) return false;
        // The 64-character cap is checked before parsing, so an overlong header is refused without
        // building a URI.
        if (!isPrivateIpv4(remoteAddress) || hostHeader == null || hostHeader.length() > 64)
            return false;
        try {
            // The prefix makes URI parse hostHeader as host and port, so any user info, path, query
            // or fragment shows up and is refused.
            final URI parsed = URI.create("http://" + hostHeader);
            if (
                parsed.getRawUserInfo() != null
                    || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null
                    || !parsed.getRawPath().isEmpty()
                    || !isPrivateIpv4(parsed.getHost())
                    || parsed.getPort() != -1
                        && (parsed.getPort() <= 0
                            || parsed.getPort() > 65535)
            ) return false;
        } catch (final IllegalArgumentException ignored) {
            // URI.create reports malformed input as IllegalArgumentException, so an unparsable
            // hostHeader yields false.
            return false;
        }
        return true;
    }

    public static boolean isPrivateIpv4(final String address) {
        // The pattern ensures four dot-separated groups of one to three digits, so split yields
        // exactly four parts and parseInt cannot overflow.
        if (
            address == null
                || !address.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
        ) return false;
        final String[] parts = address.split("\\.");
        final int[] octets = new int[4];
        for (int index = 0; index < 4; index += 1) {
            if (parts[index].length() > 1 && parts[index].startsWith("0"))
                return false;
            octets[index] = Integer.parseInt(parts[index]);
            // Groups such as 256 or 999 match the pattern but are rejected here.
            if (octets[index] > 255) return false;
        }
        return octets[0] == 10 || octets[0] == 127
            || octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31
            || octets[0] == 192 && octets[1] == 168;
    }
}
