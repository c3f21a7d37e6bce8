/*
 * Maps each server API this SDK calls to its SDK group, a short API code and a request path. Each
 * enum constant stores the path without a host. `getUrl` prepends the base URL from
 * `ValdelixSettings.getEnvironment()` on every call, so the result follows whatever environment is
 * current at that moment. Callers use `getSDKType` and `getApiCode` to tag or route a request, and
 * `getUrl` to address it.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class ValdelixApiUrl {
    
    /**
     * Constants are grouped by `SdkType`: reward, recommend, the SDK's own app and destination
     * calls, and analysis. Each group's paths share a leading segment.
     */
    public enum URL {
          REWARD_RA1_LOGIN                      (SdkType.SDK_REWARD    ,"RA-1" , "/reward/auth/login.php"                  ),
          REWARD_RA3_LOGIN_CHECK                (SdkType.SDK_REWARD    ,"RA-3" , "/reward/auth/checkLoginStatus.php"       ),
          REWARD_R1_APP_INSTALL                 (SdkType.SDK_REWARD    ,"ValdelixR-1", "/reward/app/install/regist.php"            ),
          REWARD_R3_APP_INDEX                   (SdkType.SDK_REWARD    ,"ValdelixR-3", "/reward/app/index.php"                     ),
          REWARD_R7_APP_APPLIID_INDEX           (SdkType.SDK_REWARD    ,"ValdelixR-7", "/reward/app/appliid/index.php"             ),
          REWARD_R8_APP_INSTALL_REPORT_REGIST   (SdkType.SDK_REWARD    ,"ValdelixR-8", "/reward/app/install/report/regist.php"     ),
          REWARD_R9_APP_INSTALLED_APPLIID_INDEX (SdkType.SDK_REWARD    ,"ValdelixR-9", "/reward/app/install/appliid/index.php"     ),
          REWARD_R10_APP_BANNER_STATUS          (SdkType.SDK_REWARD    ,"ValdelixR-10", "/reward/banner/detail.php"                 ),
          REWARD_R11_APP_CHECK_ALL_INSTALLED    (SdkType.SDK_REWARD    ,"ValdelixR-11", "/reward/app/checkAllInstall.php"          ),
          REWARD_R14_APP_GET_DISPLAYINFO        (SdkType.SDK_REWARD    ,"ValdelixR-14", "/reward/app/preInfoForDisplay.php"        ),

          /**
           * Many recommend entries come paired with an UNKNOWN variant that has its own code and
           * path; most of those paths sit under `/ad/unknown/` rather than `/ad/external/`.
           */
          RECOMMEND_LA1_LOGIN                   (SdkType.SDK_RECOMMEND ,"LA-1" , "/ad/auth/login.php"                  ),
          RECOMMEND_LA1_UNKNOWN_LOGIN           (SdkType.SDK_RECOMMEND ,"LA-1U" , "/ad/unknown/dummyLogin.php"  ),
          RECOMMEND_LA2_LOGIN_CHECK             (SdkType.SDK_RECOMMEND ,"LA-2" , "/ad/auth/checkLoginStatus.php"       ),
          RECOMMEND_L1_APP_INSTALL              (SdkType.SDK_RECOMMEND ,"L-1"  , "/ad/external/app/install/regist.php" ),
          RECOMMEND_L2_APP_INDEX                (SdkType.SDK_RECOMMEND ,"L-2"  , "/ad/external/index.php"              ),
          RECOMMEND_L2_UNKNOWN_APP_INDEX        (SdkType.SDK_RECOMMEND ,"L-2U"  , "/ad/external/indexUnknown.php"              ),
          RECOMMEND_L3_APP_GET_DETAIL           (SdkType.SDK_RECOMMEND ,"L-3"  , "/ad/external/detail.php"             ),
          RECOMMEND_L3_UNKNOWN_APP_GET_DETAIL           (SdkType.SDK_RECOMMEND ,"L-3U"  , "/ad/unknown/adInfo.php" ),
          RECOMMEND_L4_APP_GET_BANNER_STATUS    (SdkType.SDK_RECOMMEND ,"L-4"  , "/ad/external/banner/detail.php"     ),
          RECOMMEND_L4_UNKNOWN_APP_GET_BANNER_STATUS    (SdkType.SDK_RECOMMEND ,"L-4U"  , "/ad/unknown/displayStatus.php"     ),
          RECOMMEND_L5_APP_CLICK_REGIST         (SdkType.SDK_RECOMMEND ,"L-5"  , "/ad/external/click/regist.php"       ),
          RECOMMEND_L5_UNKNOWN_APP_CLICK_REGIST (SdkType.SDK_RECOMMEND ,"L-5N"  , "/ad/unknown/click.php"       ),
          RECOMMEND_L6_APP_START_APP            (SdkType.SDK_RECOMMEND ,"L-6"  , "/ad/external/app/start.php"     ),
          RECOMMEND_L6_UNKNOWN_APP_START_APP    (SdkType.SDK_RECOMMEND ,"L-6U"  , "/ad/unknown/launch.php"     ),         
          RECOMMEND_L7_APP_ADID_INDEX           (SdkType.SDK_RECOMMEND ,"L-7"  , "/ad/external/adid/index.php"     ),
          RECOMMEND_L11_APP_READ_CHECKALLREAD   (SdkType.SDK_RECOMMEND ,"L-11"  , "/ad/external/app/read/checkAllRead.php"     ),
          RECOMMEND_L11_UNKNOWN_APP_READ_CHECKALLREAD (SdkType.SDK_RECOMMEND ,"L-11U"  , "/ad/unknown/dummyCheckAllRead.php"  ),
          RECOMMEND_L12_APP_READ_REGUSTREAD  (SdkType.SDK_RECOMMEND ,"L-12"  , "/ad/external/app/read/regist.php"     ),
          RECOMMEND_L12_UNKNOWN_APP_READ_REGUSTREAD   (SdkType.SDK_RECOMMEND ,"L-12U"  , "/ad/unknown/dummyReadRegist.php"     ),
          RECOMMEND_L13_APP_GET_DISPLAYINFO (SdkType.SDK_RECOMMEND ,"L-13"  , "/ad/external/app/preInfoForDisplay.php"),
          RECOMMEND_L13_UNKNOWN_APP_GET_DISPLAYINFO (SdkType.SDK_RECOMMEND ,"L-13U"  , "/ad/unknown/preInfoForDisplay.php"),  
          RECOMMEND_L14_APP_DATA_FOR_DISPLAY  (SdkType.SDK_RECOMMEND ,"L-14"  , "/ad/external/app/allAdDataForDisplay.php"),
          RECOMMEND_L14_UNKNOWN_APP_DATA_FOR_DISPLAY (SdkType.SDK_RECOMMEND ,"L-14U"  , "/ad/unknown/allAdDataForDisplay.php"),  
          RECOMMEND_L15_APP_GET_DISP_TEMPLATE (SdkType.SDK_RECOMMEND ,"L-15"  , "/ad/external/layout/index.php"),
          RECOMMEND_L15_UNKNOWN_APP_GET_DISP_TEMPLATE (SdkType.SDK_RECOMMEND ,"L-15U"  , "/ad/unknown/layout.php"),
          RECOMMEND_L16_APP_MOVIE_END (SdkType.SDK_RECOMMEND ,"L-16"  , "/ad/external/movie/end.php"),

          /**
           * These four entries are typed `SDK_VALDELIX` even though their paths start with `/app/`
           * and `/destination/`.
           */
          APP_A1_APP_INFO                      (SdkType.SDK_VALDELIX ,"A-1", "/app/info/index.php"),
          APP_A2_APP_SETTING                   (SdkType.SDK_VALDELIX ,"A-2", "/app/setting/index.php"),
          APP_A3_APP_ENV_DETAIL                (SdkType.SDK_VALDELIX ,"A-3", "/app/env/detail.php"),
          DESTINATION_D1_REGIST                (SdkType.SDK_VALDELIX ,"D-1", "/destination/regist.php"),
          
          /**
           * The analysis entries include two `/analysis/app/` paths, alongside the `regist` and
           * `unknown` ones.
           */
          ANALYSIS_AN1_REGIST                  (SdkType.SDK_ANALYSIS  ,"AN-1" , "/analysis/regist.php"),
          ANALYSIS_AN1_UNKNOWN_REGIST          (SdkType.SDK_ANALYSIS  ,"AN-1U" , "/analysis/unknown/regist.php"),
          ANALYSIS_AN2_LIST_REGIST             (SdkType.SDK_ANALYSIS  ,"AN-2" , "/analysis/list/regist.php"),
          ANALYSIS_AN2_UNKNOWN_LIST_REGIST     (SdkType.SDK_ANALYSIS  ,"AN-2U" , "/analysis/unknown/listRegist.php"),
          ANALYSIS_AN3_CLICK_REGIST            (SdkType.SDK_ANALYSIS  ,"AN-3" , "/analysis/click/regist.php"),
          ANALYSIS_AN3_UNKNOWN_CLICK_REGIST    (SdkType.SDK_ANALYSIS  ,"AN-3U" , "/analysis/unknown/clickRegist.php"),
          ANALYSIS_AN4_MOVIE_REGIST            (SdkType.SDK_ANALYSIS  ,"AN-4" , "/analysis/movie/regist.php"), 
          ANALYSIS_AN5_BROWSER_URL             (SdkType.SDK_ANALYSIS  ,"AN-5" , "/analysis/app/getSyncUrl.php"), 
          ANALYSIS_AN7_BROWSER_STATUS          (SdkType.SDK_ANALYSIS  ,"AN-7" , "/analysis/app/getSyncStatus.php"), 
          
          /**
           * The lone semicolon closes the constant list. A new entry goes above it, and a trailing
           * comma after the last entry is legal Java.
           */
          ;
          
          /**
           * All three fields are fixed per constant. `url` holds only the path, and is read only
           * through `getUrl`, which adds the host.
           */
          private final SdkType sdkType;
          private final String apiCode;
          private final String url;
          /**
           * Enum constructors are implicitly private, so the constants declared above are the only
           * instances.
           */
          URL(SdkType sdkType, String apiCode, String url) {
              this.sdkType = sdkType;
              this.apiCode = apiCode;
              this.url = url;
          }
          public SdkType getSDKType(){
              return sdkType;
          }
          /**
           * The API code is a separate identifier from the path; nothing here derives one from the
           * other.
           */
          public String getApiCode(){
              return apiCode;
          }
          
          /**
           * The string is concatenated with no separator. For example, with a base of B,
           * `REWARD_RA1_LOGIN` yields B followed by `/reward/auth/login.php`. Every path begins
           * with "/", so a base ending in "/" would produce a doubled slash.
           */
          public String getUrl() {
              return ValdelixSettings.getEnvironment().getURL() + url;
          }
    }
 
}
