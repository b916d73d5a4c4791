/*
 * Tests a ZooKeeper lock against an embedded server. Contenders share a lock path, and the lock
 * reports its state through a listener into a queue. The second test covers a server restart and a
 * lock whose node has been deleted.
 */
package com.xiaomi.miliao.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.xiaomi.miliao.common.DataUpdateListener;
import com.xiaomi.miliao.zookeeper.AcquireZKLock.AcquireLockState;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.junit.Test;

public class AcquireZKLockTest {

    /**
     * All the locks share the facade's client. Each state a lock reports is queued so that the
     * test can wait for it with a timeout.
     */
    private static AcquireZKLock lock(String path, final BlockingQueue<AcquireLockState> states) {
        return new AcquireZKLock(path, ZKFacade.getClient(), false, new DataUpdateListener<AcquireLockState>() {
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
        AcquireZKLock holder = lock("/locks/job", first);
        AcquireZKLock contender = lock("/locks/job", second);

        holder.start();
        assertEquals(AcquireLockState.Acquired, first.poll(10, TimeUnit.SECONDS));
        contender.start();
        // While the holder runs, the contender reports nothing within a second. Stopping it and
        // starting it again must leave it still waiting.
        assertNull(second.poll(1, TimeUnit.SECONDS));
        contender.stop();
        contender.start();

        holder.stop();
        // Once the holder stops, the contender acquires the lock. After both stop, no child nodes
        // remain under the path.
        assertEquals(AcquireLockState.Acquired, second.poll(10, TimeUnit.SECONDS));
        contender.stop();
        assertEquals(0, ZKFacade.getClient().getChildrenNames("/locks/job").size());
    }

    @Test
    public void aLockThatIsNotRunningMakesNoNodeAndStartFailsWithoutOne() throws Exception {
        EmbeddedZooKeeper.start();
        ZKClient client = ZKFacade.getClient();
        BlockingQueue<AcquireLockState> states = new LinkedBlockingQueue<AcquireLockState>();
        AcquireZKLock idle = lock("/locks/idle", states);
        final BlockingQueue<KeeperState> reconnected = new LinkedBlockingQueue<KeeperState>();
        client.registerStateChangesListener(new ZKStateListener.Default() {
            @Override
            public void handleStateChanged(KeeperState state) {
                reconnected.add(state);
            }
        });
        EmbeddedZooKeeper.restart();
        // The loop drains state events until the client reports SyncConnected again. The idle lock
        // must not have made a child node on reconnect.
        while (reconnected.poll(20, TimeUnit.SECONDS) != KeeperState.SyncConnected) {
        }
        assertEquals(0, client.getChildrenNames("/locks/idle").size());
        idle.start();
        assertEquals(AcquireLockState.Acquired, states.poll(10, TimeUnit.SECONDS));
        idle.stop();

        // With the lock path deleted, start is expected to throw.
        client.delete("/locks/idle");
        try {
            idle.start();
            fail("started without a lock node");
        } catch (RuntimeException expected) {
        }
    }
}
