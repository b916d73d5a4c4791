package com.xiaomi.miliao.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.xiaomi.miliao.common.DataUpdateListener;
import com.xiaomi.miliao.zookeeper.AcquireZKLock.AcquireLockState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AcquireZKLockTest {

    private static AcquireZKLock lock(final BlockingQueue<AcquireLockState> states) {
        return new AcquireZKLock("/locks/job", ZKFacade.getClient(), false, new DataUpdateListener<AcquireLockState>() {
            @Override
            public void onUpdated(AcquireLockState state) {
                states.add(state);
            }
        });
    }

    @Test
    public void theNextContenderAcquiresWhenTheHolderStops() throws Exception {
        EmbeddedZooKeeper.start();
        BlockingQueue<AcquireLockState> first = new LinkedBlockingQueue<AcquireLockState>();
        BlockingQueue<AcquireLockState> second = new LinkedBlockingQueue<AcquireLockState>();
        AcquireZKLock holder = lock(first);
        AcquireZKLock contender = lock(second);

        holder.start();
        assertEquals(AcquireLockState.Acquired, first.poll(10, TimeUnit.SECONDS));
        contender.start();
        assertNull(second.poll(1, TimeUnit.SECONDS));

        holder.stop();
        assertEquals(AcquireLockState.Acquired, second.poll(10, TimeUnit.SECONDS));
        contender.stop();
        assertEquals(0, ZKFacade.getClient().getChildrenNames("/locks/job").size());
    }
}
