/*
 * Stand-in for the AppMetrica analytics SDK (com.yandex.metrica). The served SDK rejects the app's
 * literal key "YOUR_APPMETRICA_API_KEY" and would stop the app at start, so this plain stand-in
 * only holds the configuration: the API key.
 */
package com.yandex.metrica;

public class YandexMetricaConfig {
    private final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        private final String apiKey;

        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
