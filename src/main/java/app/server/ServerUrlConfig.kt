/*
 * Process-wide store of server names, domain ids and request switches, with builders that turn
 * them into server, request and location URLs. init must run before a URL is built, because
 * serverName and clientId are lateinit and reading them earlier throws. locationServerName must be
 * assigned separately before locationServerUrl is read. resolveDomain maps ids such as "#default"
 * to hosts, and activeDomainId picks which id is used.
 */
package app.server

import i18n.Localizer
import app.params.ParamMap
import app.store.CoreModel
import yo.core.options.AppPreferences

object ServerUrlConfig {
    @JvmStatic
    lateinit var serverName: String
    lateinit var locationServerName: String
    lateinit var clientId: String
    @JvmField
    var version: Int = 0
    var serverPrefix: String = "http://"
    var locationPrefix: String = "http://"
    @JvmField
    val requestParams: ParamMap<String, String> = ParamMap()
    var domainOverride: String? = null
    var defaultDomain: String? = null
    var russianDomain: String? = null
    var isSecureConnection: Boolean = true
    var useStoredDomain: Boolean = true
    var isRussianAllowed: Boolean = true
    val domains: Array<String> = arrayOf<String>(
        "#default",
        "#russian"
    )

    @JvmStatic
    fun init(yoServerName: String, clientId: String) {
        this.serverName = yoServerName
        this.clientId = clientId
    }

    @JvmStatic
    fun buildServerUrl(domain: String? = null): String {
        return "http://" + this.serverName + "." + (domain ?: CoreModel.getCurrentHost())
    }

    fun buildWimoUrl(domain: String?): String {
        return buildServerUrl(domain) + "/cgi-bin/wimo/server/index.pl"
    }

    /**
     * The argument is passed on as the host domain. The builder is returned so that callers can
     * append more to it.
     */
    fun buildRequestUrl(locationId: String?): StringBuilder {
        val url: StringBuilder = StringBuilder()
        url.append(buildWimoUrl(locationId))
        url.append("?")
        url.append("request=world")
        val v: Int = version
        if (v != 0) {
            url.append("&version=$v")
        }
        // Example: version 2 with params a=1 and b=null yields
        // "...?request=world&version=2&a=1&b&lang=...". Keys with null values are added bare, and
        // version 0 adds neither version nor lang.
        for (name: String in requestParams.keys()) {
            val value: String? = requestParams.get(name)
            if (value != null) {
                url.append("&")
                url.append(name)
                url.append("=")
                url.append(value)
            } else {
                url.append("&")
                url.append(name)
            }
        }
        if (v >= 2) {
            val locale: String = checkNotNull(Localizer.currentLocale())
            return url.append("&lang=" + Localizer.toServerLanguage(locale))
        }
        return url
    }

    fun isAppUrl(value: String?): Boolean {
        return value != null && value.startsWith("http://app.weather.example") ||
            value != null && value.startsWith("https://app.weather.example")
    }

    fun resolveDomain(domainId: String): String {
        // Strings other than the two ids pass through unchanged, so an override may hold either an
        // id or a literal host.
        return when (domainId) {
            "#default" -> defaultDomain ?: "weather.example"
            "#russian" -> russianDomain ?: "weather-ru.example"
            else -> domainId
        }
    }

    fun selectDomainId(): String {
        val core: CoreModel = CoreModel
        if (core.isAlternativeStore() ||
            Localizer.isRussianLocale() ||
            isRussianAllowed && Localizer.isRussianLanguage()
        ) {
            return "#russian"
        }
        return "#default"
    }

    val activeDomainId: String
        get() {
            // Priority order: a user-chosen root domain first, then the last connected domain if
            // useStoredDomain allows it, then the locale-based choice.
            AppPreferences.getUserRootDomain()?.let { return it }
            if (useStoredDomain) {
                AppPreferences.getLastConnectedRootDomainId()?.let { return it }
            }
            return selectDomainId()
        }

    val clientIdParam: String
        get() = "&cid=" + clientId

    @JvmStatic
    val locationServerUrl: String
        get() = "http://" + locationServerName + "." + CoreModel.getCurrentHost()
}
