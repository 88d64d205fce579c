/*
 * Runs a remote call through a callback and, when its first attempt throws
 * MisaRiaDelegatorWithPossibleRepeatException, calls it again a bounded number of times with a
 * pause between attempts. The text of every failure is collected, and it goes into the exception
 * thrown once the attempts run out. Delegator exceptions of other kinds are rethrown unchanged.
 * Any other Throwable is wrapped in a MisaRiaDelegatorException, and no further attempts are made.
 * When a field is set to -1, doWithRepeat asks the load balancer for that value on each call.
 */
package com.misaria.impl.client.delegator.helper.repeater;

import com.misaria.impl.client.delegator.exception.MisaRiaDelegatorWithPossibleRepeatException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.balancer.MisaRiaLoadBalancer;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.function.MisaRiaCallbackWithResultFunction;

public class MisaRiaQueueLoadBalancerDelegatorRepeaterHelper {

    /**
     * The value -1 means the pause between retries is read from the load balancer's server-check
     * interval on each doWithRepeat call. Any other value is passed to the waiter as is.
     */
    private int timeToWaitBetweenRepeatProbe = -1;

    /**
     * The value -1 means the retry count is the load balancer's server amount for the called
     * microservice. A value of 0 turns retrying off, so the first repeatable failure is wrapped
     * and thrown. Any other value is the number of retries made after the first call.
     */
    private int repeatAmount = -1;

    private MisaRiaLoadBalancer misaRiaLoadBalancer;

    public MisaRiaQueueLoadBalancerDelegatorRepeaterHelper(int timeToWaitBetweenRepeatProbe,
                                                          int repeatAmount,
                                                          MisaRiaLoadBalancer misaRiaLoadBalancer) {
        this.timeToWaitBetweenRepeatProbe = timeToWaitBetweenRepeatProbe;
        this.repeatAmount = repeatAmount;
        this.misaRiaLoadBalancer = misaRiaLoadBalancer;
    }

    public MisaRiaOutputParameter doWithRepeat(MisaRiaCallbackWithResultFunction misaRiaCallbackWithResultFunction,
                                              String microserviceName,
                                              String sessionId,
                                              String requestId) throws MisaRiaDelegatorException {

        boolean isShouldBeRepeated = false;
        StringBuilder errorBuilder = null;


        try {

            // The first call's result is returned directly, even if it is flagged as a service
            // error. Only results from the retry loop are checked with isExecutedServiceError.
            return (MisaRiaOutputParameter) misaRiaCallbackWithResultFunction.call();

        } catch (MisaRiaDelegatorWithPossibleRepeatException e) {

            if (repeatAmount == 0) {

                throw new MisaRiaDelegatorException("an unexpected error (with no possible to repeat because repeat amount is 0) occurred during during executing doWithRepeat function described by session id:" + sessionId + " and request id:" + requestId + " caused by:", e);

            }

            // The builder is created only on this path, so it is never null when the retry loop
            // appends to it. It starts with the first call's failure.
            errorBuilder = new StringBuilder();

            isShouldBeRepeated = true;

            errorBuilder.append("[" + MisaRiaUtil.getStringFromThrowable(e) + "]");

        } catch (MisaRiaDelegatorException e) {

            throw e;

        } catch (Throwable th) {

            throw new MisaRiaDelegatorException("an unexpected error (with no possible to repeat) occurred during during executing doWithRepeat function described by session id:" + sessionId + " and request id:" + requestId + " caused by:", th);

        }

        if (isShouldBeRepeated) {

            int _timeToWaitBetweenRepeatProbe;

            if (timeToWaitBetweenRepeatProbe == -1) {

                _timeToWaitBetweenRepeatProbe = misaRiaLoadBalancer.getHowOftenCheckingServerInMillis();

            } else {

                _timeToWaitBetweenRepeatProbe = timeToWaitBetweenRepeatProbe;

            }

            int _repeatAmount;

            if (repeatAmount == -1) {

                // Example: with repeatAmount -1 and the balancer reporting 3 servers, the callback
                // runs at most 4 times, once above and three times in the loop.
                _repeatAmount = misaRiaLoadBalancer.getServerAmountBasedOnServiceRepository(microserviceName);

            } else {

                _repeatAmount = repeatAmount;

            }

            MisaRiaThreadWaiter misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, _timeToWaitBetweenRepeatProbe, new MisaRiaThreadActivityLogger() {

                @Override
                public void logError(String message, Throwable th) {

                    th.printStackTrace();

                }
            });

            try {

                int i = 0;

                // The waiter is registered before the first retry and removed in the finally
                // block. It is therefore unregistered whether the loop returns a result or throws.
                MisaRiaThreadWaiterManager.getInstance().registerThread(misaRiaThreadWaiter);

                // The test uses post-increment, so with _repeatAmount 3 it passes for i = 0, 1 and
                // 2, giving three retries. A value of 0 or less skips the loop and goes straight
                // to the final exception.
                while (i++ < _repeatAmount) {

                    try {

                        MisaRiaOutputParameter misaRiaOutputParameter = (MisaRiaOutputParameter) misaRiaCallbackWithResultFunction.call();

                        if (!misaRiaOutputParameter.isExecutedServiceError()) {

                            return misaRiaOutputParameter;

                        } else {

                            // A service error without an exception model still counts as a failed
                            // attempt, but it adds nothing to the collected error text.
                            if (misaRiaOutputParameter.getMisaRiaExceptionModel() != null) {

                                errorBuilder.append("[" + misaRiaOutputParameter.getMisaRiaExceptionModel().getSourceStackTrace() + "]");

                            }

                        }


                    } catch (MisaRiaDelegatorWithPossibleRepeatException e) {

                        errorBuilder.append("[" + MisaRiaUtil.getStringFromThrowable(e) + "]");

                    } catch (MisaRiaDelegatorException e) {

                        throw e;

                    } catch (Throwable th) {

                        throw new MisaRiaDelegatorException("an unexpected error (with no possible to repeat) occurred during during executing doWithRepeat function described by session id:" + sessionId + " and request id:" + requestId + " caused by:", th);

                    }

                    // The wait runs after every attempt that did not return, including the last
                    // one, before the loop test is checked again.
                    misaRiaThreadWaiter.waitThread();

                }

                // The message lists every collected failure in brackets, in order, starting with
                // the first call's failure.
                throw new MisaRiaDelegatorException("the maximum number:'" + _repeatAmount + "' of attempts has been reached to execute doWithRepeat function caused by (full error stack):" + errorBuilder.toString());

            } finally {

                MisaRiaThreadWaiterManager.getInstance().unregisterThread(misaRiaThreadWaiter);

            }

        } else {

            throw new MisaRiaDelegatorException("there is no possible to repeat executing doWithRepeat function described by session id:" + sessionId + " and request id:" + requestId + " caused by function is in wront state");

        }
    }


    public int getTimeToWaitBetweenRepeatProbe() {
        return timeToWaitBetweenRepeatProbe;
    }

    public void setTimeToWaitBetweenRepeatProbe(int timeToWaitBetweenRepeatProbe) {
        this.timeToWaitBetweenRepeatProbe = timeToWaitBetweenRepeatProbe;
    }

    public int getRepeatAmount() {
        return repeatAmount;
    }

    public void setRepeatAmount(int repeatAmount) {
        this.repeatAmount = repeatAmount;
    }
}
