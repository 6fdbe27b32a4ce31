/*
 * Exercises the static per-client bookkeeping of HandlingStatus. Request ids move into a client's
 * processing list on beginHandleRequest and out again on endHandleRequest. Responses are buffered
 * per client until they are removed or expire. getHandlingCount tracks the total in progress. All
 * tests share this static state, so each test uses its own client names and compares counts with a
 * snapshot taken at its start.
 */
package com.alibaba.dubbo.remoting.exchange.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.remoting.exchange.Response;

class HandlingStatusTest {
    @Test
    void tracksTheRequestsInProgressPerClient() {
        // The count is process-wide and other tests may leave entries behind, so every assertion
        // here is relative to this value.
        int before = HandlingStatus.getHandlingCount();
        HandlingStatus.beginHandleRequest("client-a", 1L);
        HandlingStatus.beginHandleRequest("client-a", 2L);
        HandlingStatus.beginHandleRequest("client-b", 3L);
        // The order of the returned ids is not asserted, so both sides are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)),
                new HashSet<>(Arrays.asList(HandlingStatus.getProcessingList("client-a"))));
        assertEquals(before + 3, HandlingStatus.getHandlingCount());

        HandlingStatus.endHandleRequest("client-a", 1L);
        HandlingStatus.endHandleRequest("client-b", 3L);
        assertArrayEquals(new Long[] { 2L }, HandlingStatus.getProcessingList("client-a"));
        // Once a client's last id has ended, its list is an empty array, not null.
        assertEquals(0, HandlingStatus.getProcessingList("client-b").length);
        HandlingStatus.endHandleRequest("client-a", 2L);
        assertEquals(before, HandlingStatus.getHandlingCount());
    }

    @Test
    void tracksRequestsFromManyThreads() throws Exception {
        int before = HandlingStatus.getHandlingCount();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> done = new ArrayList<>();
            // Four threads work on disjoint id ranges (first = 0, 1000, 2000, 3000). Each thread
            // begins 1000 requests, records a response for each, and ends only the even ids.
            // Across the threads that gives 4000 begun, 2000 ended and 4000 buffered responses.
            for (int t = 0; t < 4; t++) {
                long first = t * 1000L;
                done.add(pool.submit(() -> {
                    for (long rid = first; rid < first + 1000; rid++) {
                        HandlingStatus.beginHandleRequest("client-many", rid);
                        HandlingStatus.handleResponse("client-many", new Response(rid));
                        if (rid % 2 == 0) {
                            HandlingStatus.endHandleRequest("client-many", rid);
                        }
                    }
                }));
            }
            // get rethrows any exception a worker hit, so a failure inside a thread fails the
            // test.
            for (Future<?> f : done) {
                f.get();
            }
        } finally {
            pool.shutdown();
        }
        assertEquals(2000, HandlingStatus.getProcessingList("client-many").length);
        // Ending a request leaves its buffered response in place, so all 4000 responses remain.
        assertEquals(4000, HandlingStatus.getResponseList("client-many").size());
        assertEquals(before + 2000, HandlingStatus.getHandlingCount());
        // Ends the remaining odd ids, so later tests start from the same count.
        for (Long rid : HandlingStatus.getProcessingList("client-many")) {
            HandlingStatus.endHandleRequest("client-many", rid);
        }
        assertEquals(before, HandlingStatus.getHandlingCount());
    }

    @Test
    void buffersResponsesPerClient() {
        Response first = new Response(1L);
        Response second = new Response(2L);
        HandlingStatus.handleResponse("client-c", first);
        HandlingStatus.handleResponse("client-c", second);
        assertEquals(Arrays.asList(first, second), HandlingStatus.getResponseList("client-c"));

        // A response is removed by the object itself, and the other response stays in place.
        HandlingStatus.remove("client-c", first);
        assertEquals(Collections.singletonList(second), HandlingStatus.getResponseList("client-c"));
        assertTrue(HandlingStatus.getResponseList("client-without-responses").isEmpty());
    }

    @Test
    void dropsTheResponsesOfAClientThatStoppedFetching() throws Exception {
        // client-d is read once and client-never-polled is never read; the test expects both to be
        // dropped.
        HandlingStatus.handleResponse("client-d", new Response(4L));
        assertEquals(1, HandlingStatus.getResponseList("client-d").size());
        HandlingStatus.handleResponse("client-never-polled", new Response(5L));
        // The sleep lets time pass beyond the short timeout that is set just before the expiry
        // runs.
        Thread.sleep(5);
        System.setProperty("dubbo.client.resend.timeout", "1");
        try {
            // the body of the class's timer, which first runs five minutes after the class is loaded
            Method expire = HandlingStatus.class.getDeclaredMethod("removeExpiredClientResponse");
            expire.setAccessible(true);
            expire.invoke(null);
        } finally {
            // The property is cleared again so that other tests see the default timeout.
            System.clearProperty("dubbo.client.resend.timeout");
        }
        // touchTime is a private static map, so it is read through reflection.
        Field touchTime = HandlingStatus.class.getDeclaredField("touchTime");
        touchTime.setAccessible(true);
        assertFalse(((Map<?, ?>) touchTime.get(null)).containsKey("client-d"));
        assertTrue(HandlingStatus.getResponseList("client-d").isEmpty());
        assertTrue(HandlingStatus.getResponseList("client-never-polled").isEmpty());
    }
}
