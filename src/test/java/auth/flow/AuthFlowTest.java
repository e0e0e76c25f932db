/*
 * Checks which events AuthFlow reports through its FlowListener, which the test captures by
 * overriding getCallback. An action is recorded with its "error.type" value when its data has one,
 * and a state is recorded by its name alone, so the expected strings show both the order and the
 * error types.
 */
package auth.flow;

import static org.junit.Assert.assertEquals;

import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
    private final List<String> events = new ArrayList<>();

    private AuthFlow flow(boolean dryRun) {
        return new AuthFlow(RuntimeEnvironment.getApplication(), dryRun, "caller.pkg") {
            @Override
            protected FlowListener getCallback() {
                return new FlowListener() {
                    @Override public void onAction(String name, HashMap<String, Object> data) {
                        events.add(name + (data.containsKey("error.type") ? " " + data.get("error.type") : ""));
                    }
                    @Override public void onState(String name, HashMap<String, Object> data) {
                        events.add(name);
                    }
                };
            }
        };
    }

    @Test
    public void aFailedSignInSendsStateStartErrorAndEnd() {
        AuthFlow flow = flow(false);
        // The refresh-token action comes first. The signOut that follows adds nothing, so after
        // startFlow and exitFlow the total is exactly four events.
        flow.accessTokenByRefreshToken();
        flow.signOut(); // refused while a flow is entered
        flow.startFlow();
        Bundle failure = new Bundle();
        // A bundle carrying this code under "9qz" makes exitFlow send an "error.served" action
        // between "state.start" and "state.end"; the expected type string is taken from the
        // assertion below.
        failure.putInt("9qz", 0x80110007);
        flow.exitFlow(failure);
        assertEquals(4, events.size());
        assertEquals("android:ssolib:signin:at_by_rt", events.get(0));
        assertEquals("state.start", events.get(1));
        assertEquals("error.served android:ssolib:00008011", events.get(2));
        assertEquals("state.end", events.get(3));
    }

    @Test
    public void aCancelSendsNoErrorAndADryRunSendsNothing() {
        AuthFlow flow = flow(false);
        // An authorize flow ended by a cancellation gives two events in total, none of them an
        // error action, and a second endFlow adds nothing.
        flow.authorize();
        flow.endFlow(flow.errorBundle(new OperationCanceledException()));
        flow.endFlow(null); // already finished
        assertEquals(2, events.size());
        // With dryRun set to true, signOut, startFlow and exitFlow leave the shared events list at
        // two.
        AuthFlow dry = flow(true);
        dry.signOut();
        dry.startFlow();
        dry.exitFlow(null);
        assertEquals(2, events.size());
    }
}
