/*
 * Turns a stream of value, setpoint and deadband samples into an event state using four inner
 * state objects. Each evaluate call hands the sample to the current state, which may replace
 * itself through transition. The new state's constructor writes the shared state field, which
 * evaluate then returns. A value above the setpoint raises the alarm, and only a value at or below
 * setpoint minus deadband clears it. A nonzero source time delay puts a timed validation state in
 * front of each change.
 */
package tridium.notification.util;

import tridium.foundation.enum_.EventStateEnum;

public class FloatingLimitEventSupport extends EventSupport
{
    BaseState current = null;
    FloatingLimitEventSource source = null;

    /**
     * Written only by BaseState's constructor: NORMAL, OFFNORMAL, or null while a validation state
     * is current.
     */
    EventStateEnum state = null;

    public FloatingLimitEventSupport(FloatingLimitEventSource source)
    {
        super(source);

        this.source = source;
        current = new NormalState();
    }

    public  EventStateEnum evaluate(float value, float setpoint, float deadband)
    {
        // Example with time delay 0, setpoint 80 and deadband 5: in NormalState a value of 81
        // builds an AlarmState, which sets state to OFFNORMAL, so this same call already returns
        // OFFNORMAL.
        current.evaluate(value, setpoint, deadband);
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
        public abstract void evaluate(float value, float setpoint, float deadband);

        public BaseState(EventStateEnum state)
        {
            // Every state is built just before transition installs it, so this cancelTimer runs
            // ahead of the startTimer call in a validation subclass's constructor.
            cancelTimer();
            FloatingLimitEventSupport.this.state = state;
        }
    }

    public class NormalState extends BaseState
    {
        public String tag()
        {
            return "Normal";
        }

        public void evaluate(float value, float setpoint, float deadband)
        {
            if (value > setpoint)
            {
                int timeDelay = source.getTimeDelay();
                if (timeDelay == 0)
                    transition(new AlarmState());
                else
                    transition(new ValidateAlarmState(timeDelay));
            }
        }

        public NormalState()
        {
            super(EventStateEnum.NORMAL);
        }
    }

    public class ValidateAlarmState extends BaseState
    {
        public String tag()
        {
            return "ValidateAlarmState";
        }

        public void evaluate(float value, float setpoint, float deadband)
        {
            // Dropping back to the setpoint or below during validation abandons the alarm at once,
            // with no deadband applied.
            if (value <= setpoint)
            {
                transition(new NormalState());
            }
            else if (value > setpoint)
            {
                if (isTimerExpired())
                {
                    transition(new AlarmState());
                }
            }
        }

        public ValidateAlarmState(int timeDelay)
        {
            // A null state makes evaluate return null for as long as validation lasts.
            super(null);
            startTimer(timeDelay);
        }
    }

    public class AlarmState extends BaseState
    {
        public String tag()
        {
            return "AlarmState";
        }

        public void evaluate(float value, float setpoint, float deadband)
        {
            // With setpoint 80 and deadband 5, only 75 or below starts the return, so 75.1 through
            // 80 keep the alarm.
            if (value <= setpoint - deadband)
            {
               int timeDelay = source.getTimeDelay();
               if (timeDelay == 0)
                    transition(new NormalState());
                else
                    transition(new ValidateReturnFromAlarmState(timeDelay));
            }
        }

        public AlarmState()
        {
            super(EventStateEnum.OFFNORMAL);
        }
    }

    public class ValidateReturnFromAlarmState extends BaseState
    {
        public String tag()
        {
            return "ValidateReturnFromAlarmState";
        }

        public void evaluate(float value, float setpoint, float deadband)
        {
            if (value <= setpoint - deadband)
            {
                if (isTimerExpired())
                {
                    transition(new NormalState());
                }
            }
            else
            {
                transition(new AlarmState());
            }
        }

        public ValidateReturnFromAlarmState(int timeDelay)
        {
            super(null);
            startTimer(source.getTimeDelay());
        }
    }

}
