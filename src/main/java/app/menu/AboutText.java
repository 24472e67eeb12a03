/*
 * Produces the text and HTML fragments shown on an About screen. A fragment is chosen by build
 * flags, platform and the active language or region. A fragment that does not apply comes back as
 * an empty string, so callers can join all the results without checks.
 */
package app.menu;

import i18n.Localizer;

import config.FeatureFlags;

import kotlin.text.StringsKt;

import app.util.AdsState;

import yo.core.options.AppPreferences;

public final class AboutText {
    public final String getVersionInfo() {
        String versionInfo = FeatureFlags.INSTANCE.getAppVersion();
        // The client id is added only while the debug flag is on. trimIndent removes the source
        // indentation from the added block before it is appended.
        if (AdsState.debugEnabled) {
            versionInfo += StringsKt.trimIndent("\n                            \n                            <br/>cid=" + AppPreferences.getClientId() + "\n                            ");
        }
        return versionInfo;
    }

    public final String getFacebookLink() {
        // Restricted regions get an empty string instead of the follow link.
        if (!Localizer.isRestrictedRegion()) {
            return "Follow the project: <a href=\"http://social.example/skyframe\" target=\"_blank\">social.example/skyframe</a><br/>\n";
        }
        return "";
    }

    /**
     * This link is returned only when both checks pass: an Android build and Russian as the
     * language.
     */
    public final String getForumLink() {
        FeatureFlags featureFlags = FeatureFlags.INSTANCE;
        if (!featureFlags.isAndroid()) {
            return "";
        }
        if (!Localizer.isRussianLanguage()) {
            return "";
        }
        return "Задайте нам вопрос или сообщите о проблеме.\n    <a href=\"http://4pda.to/forum/index.php?showtopic=566120\" target=\"_blank\">Погода Skyframe на 4PDA</a><br/>\n    <br/>\n    ";
    }

    /**
     * Gives Russian text for the Russian language and English text for every other language.
     */
    public final String getMadeInText() {
        if (Localizer.isRussianLanguage()) {
            return "Сделано в России, с любовью.";
        }
        return "Made in Russia with Love.";
    }
}
