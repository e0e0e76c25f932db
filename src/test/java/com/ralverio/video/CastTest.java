package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private MockedStatic<CastContext> framework;
    private final List<SessionManagerListener<CastSession>> sessionListeners = new ArrayList<>();
    private final List<CastStateListener> stateListeners = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (framework != null) framework.close();
    }

    @Test
    public void probe() {
        CastContext context = mock(CastContext.class);
        SessionManager sessionManager = mock(SessionManager.class);
        when(context.getSessionManager()).thenReturn(sessionManager);
        doAnswer(i -> sessionListeners.add(i.getArgument(0))).when(sessionManager).addSessionManagerListener(any(), eq(CastSession.class));
        doAnswer(i -> stateListeners.add(i.getArgument(0))).when(context).addCastStateListener(any());
        framework = mockStatic(CastContext.class, CALLS_REAL_METHODS);
        framework.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(CastNativeHandler.getInstance().isCastAvailable());
        assertEquals(1, sessionListeners.size());
        assertEquals(1, stateListeners.size());
    }
}
