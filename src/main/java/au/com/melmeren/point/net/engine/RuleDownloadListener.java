/*
 * RuleDownloadTask uses these callbacks to report either the received rule set or a failure
 * message.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.network.rules.task.result.RuleDownloadResult;

interface RuleDownloadListener {
    void onRuleUpdatedSuccess(RuleDownloadResult result);

    void onRuleUpdatedFailure(String message);
}
