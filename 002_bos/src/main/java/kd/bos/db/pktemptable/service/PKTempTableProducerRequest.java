/*
 * Refills the queue of pre-created temporary tables of one type for one core service. from returns
 * one shared instance per service and type pair, kept in a static map, so all producer threads use
 * the same lock for a given pair. produce returns early when the queue is already full or another
 * thread holds the lock. Otherwise it creates and offers tables under the service's request
 * context until the queue reaches its target size or the per-call cycle limit runs out.
 */
package kd.bos.db.pktemptable.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.utils.DiscardUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableProducerRequest {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableProducerRequest.class);

    /**
     * Entries are never removed here, so each service and type instance lives as long as the
     * class.
     */
    private static final Map<PKTempTableCoreService, Map<PKTempTableType, PKTempTableProducerRequest>> STORE =
            new ConcurrentHashMap<>(2048);

    private final PKTempTableCoreService service;
    private final PKTempTableType type;
    private final ReentrantLock lock = new ReentrantLock(false);

    private PKTempTableProducerRequest(PKTempTableCoreService service, PKTempTableType type) {
        this.service = service;
        this.type = type;
    }

    static PKTempTableProducerRequest from(PKTempTableCoreService service, PKTempTableType type) {
        Map<PKTempTableType, PKTempTableProducerRequest> typeMap = STORE.computeIfAbsent(service,
                key -> new ConcurrentHashMap<>(PKTempTableType.values().length));
        // computeIfAbsent on a concurrent map ensures that two threads asking for the same pair
        // get the same object.
        return typeMap.computeIfAbsent(type, key -> new PKTempTableProducerRequest(service, type));
    }

    public void produce() {
        if (service.queueSize(type) >= (type == PKTempTableType.BIG_STRING ?
                PKTempTableConfig.getBigStringTableSize() : PKTempTableConfig.getTableSize())) {
            return;
        }
        // tryLock rather than lock means a producer that finds a refill already under way skips it
        // instead of waiting.
        boolean locked = lock.tryLock();
        if (!locked) {
            return;
        }
        try (AutoCloseable ignored = service.getRc().setupThreadRequestContext()) {
            // Caps the number of tables created per call. Example: a table size of 20 gives 10 per
            // call, while a size of 8 gives 8.
            int cycle = PKTempTableConfig.getTableSize() > 10
                    ? (PKTempTableConfig.getTableSize() / 2)
                    : PKTempTableConfig.getTableSize();
            int tableSize = type == PKTempTableType.BIG_STRING ?
                    PKTempTableConfig.getBigStringTableSize() : PKTempTableConfig.getTableSize();
            while ((service.queueSize(type) < tableSize) && (cycle > 0)) {
                cycle--;
                InnerPKTempTable table = InnerPKTempTableImpl.create(service, type);
                // The offer result is passed to DiscardUtil and not otherwise checked, so the loop
                // continues either way.
                boolean offered = service.offer(table);
                DiscardUtil.discard(offered);
            }
        } catch (Exception ex) {
            log.warn("Offer table to queue fail,rc:{},route:{},msg:{}",
                    service.getRc(), service.getRoute().getRouteKey(), ex.getMessage(), ex);
        } finally {
            // Reached only after tryLock succeeded, because the early returns happen before the
            // try.
            lock.unlock();
        }
    }
}
