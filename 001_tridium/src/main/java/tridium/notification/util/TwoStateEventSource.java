/*
 * Lets TwoStateEventSupport ask whether the present value is offnormal, alongside inherited
 * members.
 */
package tridium.notification.util;

public interface TwoStateEventSource extends ControlEventSource
{
    public boolean isPresentValueOffnormal();
    public boolean isPresentValueNormal();
}
