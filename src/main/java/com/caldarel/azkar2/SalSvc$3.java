/*
 * A Runnable that, when run, ends the held SalSvc through endNow, removing its card and stopping
 * it.
 */
package com.caldarel.azkar2;

class SalSvc$3 implements Runnable {
    final SalSvc this$0;

    SalSvc$3(SalSvc svc) {
        super();
        this$0 = svc;
    }

    @Override
    public void run() {
        this$0.endNow();
    }
}
