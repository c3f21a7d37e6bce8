/*
 * Runs SDK initialization as a fixed chain of asynchronous steps: core setup, then analysis,
 * recommend and reward, each started from the success callback of the one before. A new instance
 * per initialize call keeps the caller's arguments in fields so the anonymous callbacks can reach
 * the handler. The static initProcessing flag is set when the chain starts and cleared on every
 * way it ends, success or failure; ValdelixNetwork's mutex check reads this flag. Success marks
 * the SDK initialized, reports the UDID and then calls ValdelixNetwork.resume.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

/**
 * ValdelixNetworkInitialize.java
 */
class ValdelixNetworkInitialize {

	/**
	 * Steps in the order they run; adding a step means a new case plus having the previous step's
	 * onSuccess move to it.
	 */
	private enum MainRoutineStep {

		STEP_START,

		STEP_ANALYSIS,

		STEP_RECOMMEND,

		STEP_REWARD;
	}

	// 初期化処理実行中フラグ
	public static Boolean initProcessing = false;

	// 初期化処理引数退避
	private Context initializeContext = null;
	private String initializeAppliId = null;
	private ValdelixConsts.Environment initializeEnvironment = null;
	private ValdelixNetworkHandler initializeHandler = null;

	/**
	 * 初期化処理開始
	 * 
	 * @param context
	 * @param appliId
	 * @param env
	 * @param handler
	 */
	public static void initialize(final Context context, final String appliId,
			final ValdelixConsts.Environment env, final ValdelixNetworkHandler handler) {

		// Each call gets its own initializer, so these fields belong to one chain only;
		// initProcessing is the only state shared between chains.
		ValdelixNetworkInitialize initializer = new ValdelixNetworkInitialize();
		initializer.initializeContext = context;
		initializer.initializeAppliId = appliId;
		initializer.initializeEnvironment = env;
		initializer.initializeHandler = handler;
		initializer.initializeMainRoutine(MainRoutineStep.STEP_START);
	}

	/**
	 * 初期化処理フロー
	 * 
	 * @param step
	 */
	private void initializeMainRoutine(MainRoutineStep step) {

		switch (step) {

		// 初期化開始処理
		case STEP_START: {
			LogUtils.debug("########## initialize started. ##########");

			// 実行中フラグON
			ValdelixNetworkInitialize.initProcessing = true;

			// The flag is set before the async core setup begins, so ValdelixNetwork's mutex check
			// reports busy until one of the ending paths clears it.
			ValdelixCore.initialize(this.initializeContext,
					this.initializeAppliId, this.initializeEnvironment,
					new ValdelixNetworkHandler() {

						@Override
						public void onSuccess(Object object) {

							String initFlagString = Utils
									.getSharedPreferenceDataString(
											ValdelixConstsForSDK.SdkType.SDK_VALDELIX,
											ValdelixConstsForSDK
													.getSharedPrefKeyInitFlg());
							// A missing flag (null) counts as available; only a stored value other
							// than "1" stops the chain. For example, "0" fails with "Valdelix Not
							// available. " and no step prefix, while null or "1" moves on to
							// STEP_ANALYSIS.
							if (initFlagString != null
									&& !initFlagString.equals("1")) {
								if (initializeHandler != null) {
									initializeHandler
											.onFailure(new ValdelixException(
													"Valdelix Not available. "));
								}
								// Every failure branch clears the flag after notifying the
								// handler, so a later initialize can start; leaving one out would
								// keep the mutex check reporting busy.
								ValdelixNetworkInitialize.initProcessing = false;

								LogUtils.debug("########## Valdelix Not available (ValdelixCore). ##########");
							} else {

								// 次のステップへ
								initializeMainRoutine(MainRoutineStep.STEP_ANALYSIS);
							}
						}

						@Override
						public void onFailure(Throwable throwable) {
							// Each step prefixes its failure message with its own name
							// ("Valdelix: ", "Analysis: ", "Recommend: ", "Reward: "), so the
							// caller can tell which stage failed.
							if (initializeHandler != null) {
								initializeHandler
										.onFailure(new ValdelixException(
												"Valdelix: "
														+ throwable
																.getMessage()));
							}
							ValdelixNetworkInitialize.initProcessing = false;

							LogUtils.debug("########## initialize failed (ValdelixCore). ##########");
						}
					});
			break;
		}

		// 解析初期化処理
		case STEP_ANALYSIS: {
			AnalysisNetworkCore coreInstance = new AnalysisNetworkCore();
			coreInstance.initialize(new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object object) {
					// 次のステップへ
					initializeMainRoutine(MainRoutineStep.STEP_RECOMMEND);
				}

				@Override
				public void onFailure(Throwable throwable) {
					if (initializeHandler != null) {
						initializeHandler
								.onFailure(new ValdelixException(
										"Analysis: " + throwable.getMessage()));
					}
					ValdelixNetworkInitialize.initProcessing = false;

					LogUtils.debug("########## initialize failed (Analysis). ##########");
				}
			});
			break;
		}

		// レコメンド初期化処理
		case STEP_RECOMMEND: {
			RecommendNetworkCore coreInstance = new RecommendNetworkCore();
			coreInstance.initialize(new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object object) {
					// 次のステップへ
					initializeMainRoutine(MainRoutineStep.STEP_REWARD);
				}

				@Override
				public void onFailure(Throwable throwable) {
					if (initializeHandler != null) {
						initializeHandler
								.onFailure(new ValdelixException(
										"Recommend: " + throwable.getMessage()));
					}
					ValdelixNetworkInitialize.initProcessing = false;

					LogUtils.debug("########## initialize failed (Recommend). ##########");
				}
			});
			break;
		}

		// リワード初期化処理
		case STEP_REWARD: {
			RewardNetworkCore coreInstance = new RewardNetworkCore();
			coreInstance.initialize(new ValdelixNetworkHandler() {
				@Override
				public void onSuccess(Object object) {
					// ValdelixSettingsにイニシャライズ状態保持
					ValdelixSettings.setIsInitialized(true);

					// setIsInitialized runs before the handler, so code in onSuccess sees the SDK
					// as initialized; the handler receives ValdelixSettings.getUdid() as its
					// result.
					if (initializeHandler != null) {
						initializeHandler.onSuccess(ValdelixSettings.getUdid());
					}
					ValdelixNetworkInitialize.initProcessing = false;

					LogUtils.debug("########## initialize finished. ##########");

					// resume runs after the flag is cleared and the caller has been told of
					// success, so its work starts only once the chain has fully ended.
					ValdelixNetwork.resume();
				}

				@Override
				public void onFailure(Throwable throwable) {
					if (initializeHandler != null) {
						initializeHandler
								.onFailure(new ValdelixException("Reward: "
										+ throwable.getMessage()));
					}
					ValdelixNetworkInitialize.initProcessing = false;

					LogUtils.debug("########## initialize failed (Reward). ##########");
				}
			});

			break;
		}

		// Every MainRoutineStep constant has its own case, so with the current enum this branch is
		// not reached.
		default:

			break;
		}
	}
}
