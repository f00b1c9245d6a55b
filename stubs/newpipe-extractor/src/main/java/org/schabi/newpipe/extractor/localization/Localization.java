// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// the language and country sent with every request (Accept-Language).
package org.schabi.newpipe.extractor.localization;

public final class Localization {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    public String getLanguageCode() { return languageCode; }

    public String getCountryCode() { return countryCode; }

    /** For example "ug-CN". */
    public String getLocalizationCode() {
        return countryCode == null || countryCode.isEmpty() ? languageCode : languageCode + "-" + countryCode;
    }
}
