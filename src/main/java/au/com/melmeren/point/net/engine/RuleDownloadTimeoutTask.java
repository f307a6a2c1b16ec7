/*
 * When the download timeout fires, removes the engine's pending download task from its executor
 * and reports failure through onRuleUpdatedFailure.
 */
package au.com.melmeren.point.net.engine;

class RuleDownloadTimeoutTask implements Runnable {

    RuleDownloadTimeoutTask(LocationEngine engine) {
        this.engine = engine;
    }

    final LocationEngine engine;

    @Override
    public void run() {
        if(engine.ruleDownloadTask != null) {
            engine.executor.remove(engine.ruleDownloadTask);
        }
        engine.onRuleUpdatedFailure("Rules download timed out");
    }
}
