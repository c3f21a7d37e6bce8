/*
 * Holds three integer fields of a display status in a plain mutable bean nested in RewardNetwork,
 * where each getter returns the value its setter last stored and no setter checks range or sign.
 */
package jp.valdelix.sdk.reward;

/**
 * Reward network: holds the display status that RewardNetworkCore.getRewordDisplayStatus answers.
 */
public class RewardNetwork {

    /**
     * R-14 の結果. Fields the server leaves out keep 0.
     */
    public static class RewordDisplayStatus {
        /**
         * Each field starts at 0, so after construction a field no setter touched reads back as 0
         * and can't be told apart from an explicit 0.
         */
        private int allInstallFlg = 0;
        private int bannerStatus = 0;
        private int expireTime = 0;

        public RewordDisplayStatus() {
        }

        public int getAllInstallFlg() {
            return allInstallFlg;
        }

        public void setAllInstallFlg(int allInstallFlg) {
            this.allInstallFlg = allInstallFlg;
        }

        public int getBannerStatus() {
            return bannerStatus;
        }

        public void setBannerStatus(int bannerStatus) {
            this.bannerStatus = bannerStatus;
        }

        public int getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(int expireTime) {
            this.expireTime = expireTime;
        }
    }
}
