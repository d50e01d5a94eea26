/*
 * Tracks whether a two-state source is normal or offnormal using four inner state objects, asking
 * the source through isPresentValueOffnormal on every evaluate call. Each state's evaluate may
 * install a new state through transition and returns the resulting event state directly, with no
 * shared state field. NORMAL or OFFNORMAL comes back on every call in a settled state and on the
 * call that enters one. Null comes back while a timed validation state is pending or has just been
 * entered. A zero source time delay skips validation in both directions.
 */
package tridium.notification.util;

import tridium.foundation.enum_.EventStateEnum;

public class TwoStateEventSupport extends EventSupport
{
    /**
     * Starts as NormalState and is replaced only by transition.
     */
    BaseState current = null;
    TwoStateEventSource source = null;

    public TwoStateEventSupport(TwoStateEventSource source)
    {
        super(source);

        this.source = source;
        current = new NormalState();
    }

    public  EventStateEnum evaluate()
    {
        // Example with a nonzero time delay: a normal source turning offnormal returns null on
        // this call and on each call until the timer expires, then OFFNORMAL; it returns NORMAL at
        // once if the source reverts first.
        return current.evaluate();
    }

///////////////////////////////////////////////////////////////////////////
// State Transition
///////////////////////////////////////////////////////////////////////////

    void transition(BaseState current)
    {
        if (this.current != null && debug)
            debug(new StringBuffer().append(this.current.tag()).append(" -> ").append(current.tag()).toString());
        this.current = current;
    }

///////////////////////////////////////////////////////////////////////////
// State Definitions
///////////////////////////////////////////////////////////////////////////

    public abstract class BaseState
    {
        public abstract String tag();
        public abstract EventStateEnum evaluate();

        public BaseState()
        {
            // Cancels any running timer before a validation subclass starts its own, since every
            // state is constructed just before transition installs it.
            cancelTimer();
        }
    }

    public class NormalState extends BaseState
    {
        public String tag()
        {
            return "Normal";
        }

        public EventStateEnum evaluate()
        {
            if (source.isPresentValueOffnormal())
            {
                int timeDelay = source.getTimeDelay();
                if (timeDelay == 0)
                {
                    transition(new OffnormalState());
                    return EventStateEnum.OFFNORMAL;
                }
                else
                    transition(new ValidateOffnormalState(timeDelay));
            }
            else
                return EventStateEnum.NORMAL;
            // Reached only after entering ValidateOffnormalState, so the first validating call
            // returns null.
            return null;
        }

        public NormalState()
        {
            super();
        }
    }

    public class ValidateOffnormalState extends BaseState
    {
        public String tag()
        {
            return "ValidateOffnormalState";
        }

        public EventStateEnum evaluate()
        {
            // Reverting during validation returns NORMAL immediately, without waiting for the
            // timer.
            if (!source.isPresentValueOffnormal())
            {
                transition(new NormalState());
                return EventStateEnum.NORMAL;
            }
            else if (isTimerExpired())
            {
                transition(new OffnormalState());
                return EventStateEnum.OFFNORMAL;
            }
            else
                return null;
        }

        public ValidateOffnormalState(int timeDelay)
        {
            super();
            startTimer(timeDelay);
        }
    }

    public class OffnormalState extends BaseState
    {
        public String tag()
        {
            return "OffnormalState";
        }

        public EventStateEnum evaluate()
        {
            if (!source.isPresentValueOffnormal())
            {
                int timeDelay = source.getTimeDelay();
                if (timeDelay == 0)
                {
                    transition(new NormalState());
                    return EventStateEnum.NORMAL;
                }
                else
                    transition(new ValidateReturnFromOffnormalState(timeDelay));
            }
            else
                return EventStateEnum.OFFNORMAL;
            // Reached only after entering ValidateReturnFromOffnormalState; null signals the
            // pending return.
            return null;
        }

        public OffnormalState()
        {
            super();
        }
    }

    public class ValidateReturnFromOffnormalState extends BaseState
    {
        public String tag()
        {
            return "ValidateReturnFromOffnormalState";
        }

        public EventStateEnum evaluate()
        {
            if (!source.isPresentValueOffnormal())
            {
                if (isTimerExpired())
                {
                    transition(new NormalState());
                    return EventStateEnum.NORMAL;
                }
            }
            else
            {
                transition(new OffnormalState());
                return EventStateEnum.OFFNORMAL;
            }
            // Also returned while the source reads normal but the timer has not yet expired.
            return null;
        }

        public ValidateReturnFromOffnormalState(int timeDelay)
        {
            super();
            startTimer(timeDelay);
        }
    }
}
