/*
 * Classifies a present value against optional high and low limits as NORMAL, HIGH_LIMIT or
 * LOW_LIMIT using seven inner state objects. Each evaluate call passes the limits, enable flags
 * and deadband to the current state, which may replace itself through transition. The new state's
 * constructor writes the shared state field that evaluate returns, which is null while a
 * validation state is current. A limit is breached only by going strictly beyond it, but an alarm
 * clears only once the value is back inside by more than the deadband. A nonzero source time delay
 * routes changes through timed validation states, though a return-validation state re-enters its
 * alarm immediately.
 */
package tridium.notification.util;

import tridium.foundation.enum_.EventStateEnum;

public class OutOfRangeEventSupport extends EventSupport
{
    OutOfRangeEventSource source;
    BaseState current = null;

    EventStateEnum state = null;

    public OutOfRangeEventSupport(OutOfRangeEventSource source)
    {
        super(source);

        this.source = source;
        current = new NormalState();
    }

    public EventStateEnum evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled, float low_limit_setpoint, boolean low_limit_enabled, float deadband)
    {
        // Example with time delay 0, high 100 and low 20: NormalState given 105 builds a
        // HighAlarmState, which sets state to HIGH_LIMIT, so this same call returns HIGH_LIMIT.
        current.evaluate(present_value, high_limit_setpoint, high_limit_enabled, low_limit_setpoint, low_limit_enabled, deadband);
        return state;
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
        public abstract void evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled,
                                      float low_limit_setpoint, boolean low_limit_enabled, float deadband);

        public BaseState(EventStateEnum state)
        {
            // Every state is built just before transition installs it, so this cancelTimer runs
            // ahead of the startTimer call in validation constructors.
            cancelTimer();
            OutOfRangeEventSupport.this.state = state;
        }
    }

    public class NormalState extends BaseState
    {
        public String tag()
        {
            return "Normal";
        }

        public void evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled,
                                      float low_limit_setpoint, boolean low_limit_enabled, float deadband)
        {
            // Read on every call, so a changed time delay affects the next transition.
            int timeDelay = source.getTimeDelay();

            // Limits are only checked when enabled; a value beyond a disabled limit matches no
            // branch and stays normal.
            if (present_value < low_limit_setpoint && low_limit_enabled)
            {
                if (timeDelay == 0)
                    transition(new LowAlarmState());
                else
                    transition(new ValidateLowAlarmState(timeDelay));
            }
            else if (present_value >= low_limit_setpoint && present_value <= high_limit_setpoint)
            {
                //no state transition from normal
            }
            else if (present_value > high_limit_setpoint && high_limit_enabled)
            {
                if (timeDelay == 0)
                    transition(new HighAlarmState());
                else
                    transition(new ValidateHighAlarmState(timeDelay));
            }
        }

        public NormalState()
        {
            super(EventStateEnum.NORMAL);
        }
    }

    public class ValidateHighAlarmState extends BaseState
    {
        public String tag()
        {
            return "ValidateHighAlarmState";
        }

        public void evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled,
                                      float low_limit_setpoint, boolean low_limit_enabled, float deadband)
        {
            int timeDelay = source.getTimeDelay();

            // A swing below the enabled low limit abandons high validation and starts low handling
            // instead.
            if (present_value < low_limit_setpoint && low_limit_enabled)
            {
                if (timeDelay == 0)
                    transition(new LowAlarmState());
                else
                    transition(new ValidateLowAlarmState(timeDelay));
            }
            else if (present_value > high_limit_setpoint && high_limit_enabled)
            {
                // HIGH_LIMIT is reported only if the value is still above the limit on a call made
                // after the timer expires.
                if (isTimerExpired())
                {
                    transition(new HighAlarmState());
                }
            }
            else if (present_value <= high_limit_setpoint)
            {
                transition(new NormalState());
            }
        }

        public ValidateHighAlarmState(int timeDelay)
        {
            super(null);
            startTimer(timeDelay);
        }
    }

    public class HighAlarmState extends BaseState
    {
        public String tag()
        {
            return "HighAlarmState";
        }

        public void evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled,
                                      float low_limit_setpoint, boolean low_limit_enabled, float deadband)
        {
            int timeDelay = source.getTimeDelay();

            // Holds HIGH_LIMIT while the value is at or above high minus deadband, whatever the
            // enable flag says: with high 100 and deadband 2, 98 keeps the alarm and 97.9 starts
            // the return.
            if (present_value >= high_limit_setpoint - deadband)
            {
                //stay in current state
            }
            else if (present_value < low_limit_setpoint && low_limit_enabled)
            {
                if (timeDelay == 0)
                    transition(new LowAlarmState());
                else
                    transition(new ValidateLowAlarmState(timeDelay));
            }
            else if (present_value < high_limit_setpoint - deadband)
            {
               if (timeDelay == 0)
                    transition(new NormalState());
                else
                    transition(new ValidateReturnFromHighState(timeDelay));
            }
        }

        public HighAlarmState()
        {
            super(EventStateEnum.HIGH_LIMIT);
        }
    }

    public class ValidateReturnFromHighState extends BaseState
    {
        public String tag()
        {
            return "ValidateReturnFromHighState";
        }

        public void evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled,
                                      float low_limit_setpoint, boolean low_limit_enabled, float deadband)
        {
            int timeDelay = source.getTimeDelay();

            // A value back above high minus deadband with the high limit enabled restores
            // HIGH_LIMIT immediately, without validation.
            if (present_value > high_limit_setpoint - deadband && high_limit_enabled)
            {
                    transition(new HighAlarmState());
            }

            if (present_value < low_limit_setpoint && low_limit_enabled)
            {
                if (timeDelay == 0)
                    transition(new LowAlarmState());
                else
                    transition(new ValidateLowAlarmState(timeDelay));
            }
            else if (present_value < high_limit_setpoint - deadband)
            {
                if (isTimerExpired())
                {
                    transition(new NormalState());
                }
            }
        }

        public ValidateReturnFromHighState(int timeDelay)
        {
            super(null);
            startTimer(timeDelay);
        }
    }

    public class ValidateLowAlarmState extends BaseState
    {
        public String tag()
        {
            return "ValidateLowAlarmState";
        }

        public void evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled,
                                      float low_limit_setpoint, boolean low_limit_enabled, float deadband)
        {
            int timeDelay = source.getTimeDelay();

            // Below the enabled low limit, LOW_LIMIT is reported only after the timer expires.
            if (present_value < low_limit_setpoint && low_limit_enabled)
            {
                if (isTimerExpired())
                    transition(new LowAlarmState());
            }
            else if (present_value > high_limit_setpoint && high_limit_enabled)
            {
                if (timeDelay == 0)
                    transition(new HighAlarmState());
                else
                    transition(new ValidateHighAlarmState(timeDelay));
            }
            else if (present_value >= low_limit_setpoint)
            {
                transition(new NormalState());
            }
        }

        public ValidateLowAlarmState(int timeDelay)
        {
            super(null);
            startTimer(timeDelay);
        }
    }

    public class LowAlarmState extends BaseState
    {
        public String tag()
        {
            return "LowAlarmState";
        }

        public void evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled,
                                      float low_limit_setpoint, boolean low_limit_enabled, float deadband)
        {
            int timeDelay = source.getTimeDelay();

            // Holds LOW_LIMIT while the value is at or below low plus deadband: with low 20 and
            // deadband 2, 22 keeps the alarm and 22.1 starts the return.
            if (present_value <= low_limit_setpoint + deadband)
            {
                //stay in current state
            }
            else if (present_value > high_limit_setpoint && high_limit_enabled)
            {
                if (timeDelay == 0)
                    transition(new HighAlarmState());
                else
                    transition(new ValidateHighAlarmState(timeDelay));
            }
            else if (present_value > low_limit_setpoint + deadband)
            {
                if (timeDelay == 0)
                    transition(new NormalState());
                else
                    transition(new ValidateReturnFromLowState(timeDelay));
            }
        }

        public LowAlarmState()
        {
            super(EventStateEnum.LOW_LIMIT);
        }
    }

    public class ValidateReturnFromLowState extends BaseState
    {
        public String tag()
        {
            return "ValidateReturnFromLowState";
        }

        public void evaluate(float present_value, float high_limit_setpoint, boolean high_limit_enabled,
                                      float low_limit_setpoint, boolean low_limit_enabled, float deadband)
        {
            int timeDelay = source.getTimeDelay();

            // Falling back to low plus deadband or below, with the low limit enabled, restores
            // LOW_LIMIT immediately without validation.
            if (present_value <= low_limit_setpoint + deadband && low_limit_enabled)
            {
                    transition(new LowAlarmState());
            }
            else if (present_value > high_limit_setpoint && high_limit_enabled)
            {
                if (timeDelay == 0)
                    transition(new HighAlarmState());
                else
                    transition(new ValidateHighAlarmState(timeDelay));
            }
            else if (present_value > low_limit_setpoint + deadband)
            {
                // NORMAL is reached only when the timer has expired and the value is still above
                // low plus deadband on that call.
                if (isTimerExpired())
                {
                    transition(new NormalState());
                }
            }
        }

        public ValidateReturnFromLowState(int timeDelay)
        {
            super(null);
            startTimer(timeDelay);
        }
    }

}
