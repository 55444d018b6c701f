package com.telvetro.jean;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Every network step rests on this: a request that no attempt gets through still answers. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {
    @Test
    public void unreachableEveryTimeAnswersNull() throws Exception {
        int iPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            iPort = socket.getLocalPort(); // closed again: nothing listens there
        }
        CompletableFuture<String> answer = new CompletableFuture<>();
        HttpClientHelper.Get_Utf8("http://127.0.0.1:" + iPort + "/x", answer::complete,
                new HttpClientHelper.ReqOption().ChangeRetryCount(2).ChangeTimeOutMs(100));
        assertNull(answer.get(10, TimeUnit.SECONDS));
    }
}
