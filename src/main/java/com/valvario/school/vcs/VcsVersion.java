/*
 * Holds the parsed version-check response: an optional Application part for native app upgrades
 * and an optional Hotfix part for bundle updates, filled by Gson from JSON fields of the same
 * names. Both parts keep raw integer codes and expose boolean accessors that read the codes, while
 * toString renders the fields for logging.
 */
package com.valvario.school.vcs;

public class VcsVersion {

    private Application application;
    private Hotfix hotfix;

    public Application getApplication() {
        return application;
    }

    public Hotfix getHotfix() {
        return hotfix;
    }

    @Override
    public String toString() {
        return "Vcs{" +
                "application=" + application +
                ", hotfix=" + hotfix +
                '}';
    }

    /**
     * Upgrade codes: 0 means no upgrade, any nonzero value needs one, and only 2 forces it; so 1
     * gives isNeedUpgrade true and needForceUpdate false.
     */
    public static class Application {
        /**
         * An absent upgrade field stays at the int default 0, meaning no upgrade.
         */
        private int upgrade;
        private String appVersion;
        private String url;
        private String downloadPage;
        private String description;

        public String getAppVersion() {
            return appVersion;
        }

        public String getUrl() {
            return url;
        }

        public String getDownloadPage() {
            return downloadPage;
        }

        public String getDescription() {
            return description;
        }

        public boolean isNeedUpgrade() {
            return upgrade != 0;
        }

        public boolean needForceUpdate() {
            return upgrade == 2;
        }

        @Override
        public String toString() {
            return "Application{" +
                    "upgrade=" + upgrade +
                    ", appVersion='" + appVersion + '\'' +
                    ", url='" + url + '\'' +
                    ", downloadPage='" + downloadPage + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    public static class Hotfix {
        private int upgrade;
        private String bundleVersion;
        private String bundleCode;
        private String basicBundleVersion;
        private String mergeBundleMD5;
        private String url;
        private String description;
        private int refreshType;

        public String getBundleVersion() {
            return bundleVersion;
        }

        public String getBundleCode() {
            return bundleCode;
        }

        public String getUrl() {
            return url;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Only codes 1 and 2 count, unlike Application; a value such as 3 returns false here.
         */
        public boolean isNeedUpdate() {
            return upgrade == 1 || upgrade == 2;
        }

        /**
         * refreshType picks one of three exclusive modes, 0, 1 or 2; an absent field is 0 and
         * reads as refreshNow, while any other value makes all three false.
         */
        public boolean refreshNow() {
            return refreshType == 0;
        }

        public boolean refreshAsk() {
            return refreshType == 1;
        }

        public boolean refreshWhenInactive() {
            return refreshType == 2;
        }

        @Override
        public String toString() {
            return "Hotfix{" +
                    "upgrade=" + upgrade +
                    ", bundleVersion='" + bundleVersion + '\'' +
                    ", bundleCode='" + bundleCode + '\'' +
                    ", basicBundleVersion='" + basicBundleVersion + '\'' +
                    ", mergeBundleMD5='" + mergeBundleMD5 + '\'' +
                    ", url='" + url + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }
}
