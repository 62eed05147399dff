/*
 * Runs many unrelated pieces of deferred work through one `Runnable`: `kind` picks a branch in
 * `run`, and `target` is cast to the type that branch expects, so a mismatched pair fails with
 * `ClassCastException`. Some branches are one-shot UI callbacks posted to views or handlers.
 * Others poll USB device lists and compare them with the monitor's shared known set, and others
 * loop reading audio or RTMP packets until stopped. Kind 8 drains a serial executor's queue on the
 * calling thread and uses that queue as the lock for the worker state. Kind 0 works with
 * `BehaviorTask.postState` to settle a bottom sheet frame by frame.
 */
package app.dispatch;

import async.CancellableTask;
import async.PairTask;

import util.RingBuffer;

import app.audio.AudioCapture;

import chunk.ChunkStreamTable;

import common.ReferencePair;
import common.ReportErrorTask;

import drag.DragHelper;

import executor.HandlerScheduledTask;
import executor.SerialQueueExecutor;

import expand.ExpandController;

import fragment.DismissibleDialog;
import fragment.FragmentStackManager;
import fragment.HostedFragment;

import holder.ValueHolder;

import media.AudioFrame;

import message.AbortMessage;
import message.CommandMessage;
import message.UserControlMessage;
import message.WindowAckSize;

import packet.RtmpPacket;

import recycler.AnimationBatchRunner;
import recycler.ChangeRecord;
import recycler.ItemAnimatorBase;
import recycler.ItemHolder;
import recycler.MoveRecord;
import recycler.PendingItemAnimator;
import recycler.ScrollbarController;

import rtmp.ChunkStreamInfo;
import rtmp.RtmpSession;

import scroll.ListAutoScroller;
import scroll.ScrollRamp;

import ui.DropDownList;
import ui.OverflowPresenter;

import usb.DeviceAttachedTask;
import usb.DeviceDetachedTask;
import usb.UsbDeviceHandler;
import usb.UsbDeviceMonitor;

import android.animation.ValueAnimator;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.serenegiant.usb.DetectorRefresh;
import com.serenegiant.usb.DeviceDetectorFragment;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

public final class TaskRunnable implements Runnable {
    public final int kind;
    /**
     * Cast in `run` according to `kind`; a kind with no case of its own falls to the RTMP receive
     * loop.
     */
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Takes the pending `LiveData` value and resets it to `NOT_SET` under `mDataLock`. The reset
     * lets the next post schedule a new dispatch, and values posted before this point collapse
     * into the one taken here. `setValue` runs outside the lock.
     */
    private final void releaseAndNotify() {
        LiveData liveData = (LiveData) target;
        Object pending;

        synchronized (liveData.mDataLock) {
            pending = liveData.mPendingData;
            liveData.mPendingData = LiveData.NOT_SET;
        }

        liveData.setValue(pending);
    }

    /** Runs the queued tasks one after another until the queue is empty. */
    public void drainQueue() {
        // Only one drain runs at a time: a caller that finds `workerState` already at 4 returns at
        // once.
        SerialQueueExecutor executor = (SerialQueueExecutor) target;
        ArrayDeque queue;
        boolean hasSetRunning = false;
        boolean interrupted = false;

        try {
            while (true) {
                Runnable next;

                queue = executor.queue;

                synchronized (queue) {
                    // The run count and state 4 are set only on the first pass, under the same
                    // lock that producers share.
                    if (!hasSetRunning) {
                        if (executor.workerState == 4) {
                            return;
                        }

                        executor.workerRunCount++;
                        executor.workerState = 4;
                        hasSetRunning = true;
                    }

                    // The poll and the switch to state 1 on an empty queue happen together under
                    // the lock, so a task added afterwards sees the idle state rather than a drain
                    // that is about to stop.
                    next = (Runnable) executor.queue.poll();
                    if (next == null) {
                        executor.workerState = 1;
                        return;
                    }
                }

                // Clearing the interrupt flag keeps it from leaking into the next task; the
                // collected flag is restored in the finally block so the caller still sees it.
                interrupted |= Thread.interrupted();

                try {
                    next.run();
                } catch (RuntimeException error) {
                    // A failing task is logged and the drain goes on. An `Error` is not caught
                    // here and escapes to `run`, kind 8.
                    Log.e("SequentialExecutor", "Exception while executing runnable " + next, error);
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BehaviorTask task = (BehaviorTask) this.target;
                BottomSheetBehavior behavior = (BottomSheetBehavior) task.owner;
                DragHelper dragHelper = behavior.viewDragHelper;
                boolean shouldSettlePending = false;

                // Cleared first so that `postState`, called below or from elsewhere, can queue
                // this runnable again.
                task.posted = false;

                // While the drag helper is still moving the view, the same pending state is
                // reposted for the next frame. For example, two frames of settling followed by a
                // finished one apply the state on the third run.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    shouldSettlePending = true;
                }

                if (shouldSettlePending) {
                    task.postState(task.pendingState);
                    return;
                }

                // The pending state is applied only if the behavior is still in state 2; otherwise
                // the request is dropped.
                if (behavior.state == 2) {
                    behavior.setStateInternal(task.pendingState);
                    return;
                }
                return;
            }
            case 1: {
                ListAutoScroller autoScroller = (ListAutoScroller) this.target;
                DropDownList listView = autoScroller.target;
                ScrollRamp scroller = autoScroller.scroller;

                // `animating` going false is how the auto-scroller stops this self-reposting loop.
                if (!autoScroller.animating) {
                    return;
                }

                // A reset starts a new ramp: `stopTime` of -1 means no stop requested, and
                // `deltaTime` is set to the start so the first delta measures from it.
                if (autoScroller.needsReset) {
                    autoScroller.needsReset = false;
                    scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                    scroller.stopTime = -1L;
                    scroller.deltaTime = scroller.startTime;
                    scroller.stopValue = 0.5f;
                }

                // Scrolling goes on until a requested stop plus its ramp-down time has passed, or
                // until `shouldAnimate` says no.
                if (!(scroller.stopTime > 0
                        && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration)
                        && autoScroller.shouldAnimate()) {
                    if (autoScroller.needsCancel) {
                        autoScroller.needsCancel = false;
                        long uptime = SystemClock.uptimeMillis();
                        // The cancel event makes the list drop any touch gesture in progress
                        // before it is scrolled by code.
                        MotionEvent cancelEvent = MotionEvent.obtain(uptime, uptime, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                        listView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    // A zero `deltaTime` means the ramp was never started; after a reset it holds
                    // the start time.
                    if (scroller.deltaTime == 0L) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }

                    long time = AnimationUtils.currentAnimationTimeMillis();
                    float coeff = scroller.valueAt(time);

                    long timePassed = time - scroller.deltaTime;
                    scroller.deltaTime = time;
                    // 4c − 4c² is 0 at c = 0 and c = 1 and peaks at 1 when c = 0.5.
                    float distance = coeff * 4.0f + -4.0f * coeff * coeff;
                    // Scroll amount is elapsed milliseconds × curve value × target velocity. For
                    // example, 16 ms at c = 0.5 with velocity 0.5 gives 8, and the cast below
                    // drops any fraction.
                    float newScrollValue = timePassed * distance * scroller.targetVelocity;

                    autoScroller.listView.scrollListBy((int) newScrollValue);
                    // Reposts itself for the next frame, so the list scrolls once per frame while
                    // the conditions hold.
                    listView.postOnAnimation(this);
                    return;
                }

                // Ending here lets the next start post a fresh loop.
                autoScroller.animating = false;
                return;
            }
            case 2: {
                ExpandController expandController = (ExpandController) this.target;

                expandController.update(expandController.target, true);
                return;
            }
            case 3: {
                UsbDeviceMonitor monitor = (UsbDeviceMonitor) this.target;

                if (monitor.destroyed) {
                    return;
                }

                // Drops any check already queued, so only the one rescheduled at the end stays
                // pending.
                monitor.handler.removeCallbacks(monitor.checkTask);

                ArrayList current = monitor.getDeviceList();
                HashSet previous;

                // The old set is copied and the known set replaced under its lock; the comparison
                // then works on the copy without holding it.
                synchronized (monitor.knownDevices) {
                    previous = new HashSet(monitor.knownDevices);
                    monitor.knownDevices.clear();
                    monitor.knownDevices.addAll(current);
                }

                // For example, a previous set {A, B} and current list [B, C] give removed [A] and
                // added [C].
                ArrayList removed = new ArrayList();
                for (Object device : previous) {
                    if (!current.contains(device)) {
                        removed.add(device);
                    }
                }

                ArrayList added = new ArrayList();
                for (Object device : current) {
                    if (!previous.contains(device)) {
                        added.add(device);
                    }
                }

                // Removal tasks are posted before addition tasks on the same handler, so listeners
                // see detaches first.
                for (Object device : removed) {
                    monitor.handler.post(new ReportErrorTask(this, (UsbDevice) device, 3, false));
                }

                for (Object device : added) {
                    monitor.handler.post(new PairTask(this, (UsbDevice) device, 3, false));
                }

                // The check repeats every `pollInterval` only while polling is enabled; otherwise
                // this run is the last.
                if (monitor.pollingEnabled) {
                    monitor.handler.postDelayed(monitor.checkTask, monitor.pollInterval);
                }
                return;
            }
            case 4: {
                UsbDeviceHandler deviceHandler = (UsbDeviceHandler) this.target;

                deviceHandler.callback.getClass();
                return;
            }
            case 5: {
                DetectorRefresh refresh = (DetectorRefresh) this.target;

                // The shown list is cleared first; every device still present is reported again
                // below.
                DeviceDetectorFragment.getShownDevices(refresh.detector).clearAll();

                UsbDeviceMonitor monitor = DeviceDetectorFragment.getMonitor(refresh.detector);
                if (monitor == null) {
                    return;
                }

                boolean isMonitoring;

                // Refreshes only when the monitor is not destroyed and has a permission intent,
                // read under the monitor's lock.
                synchronized (monitor) {
                    isMonitoring = !monitor.destroyed && monitor.permissionIntent != null;
                }

                if (!isMonitoring) {
                    return;
                }

                UsbDeviceMonitor checkedMonitor = DeviceDetectorFragment.getMonitor(refresh.detector);
                ArrayList current = checkedMonitor.getDeviceList();
                HashSet previous;

                synchronized (checkedMonitor.knownDevices) {
                    previous = new HashSet(checkedMonitor.knownDevices);
                    checkedMonitor.knownDevices.clear();
                    checkedMonitor.knownDevices.addAll(current);
                }

                ArrayList removed = new ArrayList();
                for (Object device : previous) {
                    if (!current.contains(device)) {
                        removed.add(device);
                    }
                }

                for (Object device : removed) {
                    checkedMonitor.handler.post(new DeviceDetachedTask(checkedMonitor, (UsbDevice) device, 0));
                }

                // Unlike kind 3, every current device is posted as attached, not just new ones, so
                // the cleared list is filled again. For example, {A, B} to [B, C] posts a detach
                // for A and attaches for B and C.
                for (Object device : current) {
                    checkedMonitor.handler.post(new DeviceAttachedTask(checkedMonitor, (UsbDevice) device, 0));
                }
                return;
            }
            case 6: {
                ValueHolder handlerAndTask = (ValueHolder) this.target;

                // `getAndSet` lets only the caller that finds a pending reference remove the
                // callbacks, even if several runs race.
                if (((HandlerScheduledTask) handlerAndTask.third).pendingRef.getAndSet(null) != null) {
                    ((Handler) handlerAndTask.first).removeCallbacks((HandlerScheduledTask) handlerAndTask.third);
                }
                return;
            }
            case 7: {
                ((Runnable) this.target).run();
                return;
            }
            case 8: {
                // Only `RuntimeException`s are caught inside the drain, so an `Error` thrown by a
                // task lands here.
                try {
                    drainQueue();
                    return;
                } catch (Error e) {
                    // Putting the state back to 1 lets a later submit start a new drain rather
                    // than finding state 4 and returning; the `Error` is then rethrown.
                    synchronized (((SerialQueueExecutor) this.target).queue) {
                        ((SerialQueueExecutor) this.target).workerState = 1;
                    }
                    throw e;
                }
            }
            case 9: {
                ((CancellableTask) this.target).cancel(true);
                return;
            }
            case 10: {
                ReferencePair pair = (ReferencePair) this.target;

                // Clears both references that the pair holds.
                pair.second = null;
                pair.first = null;
                return;
            }
            case 11: {
                ((DragHelper) this.target).setDragState(0);
                return;
            }
            case 12: {
                ((DismissibleDialog) this.target).dismissListener.onDismiss(null);
                return;
            }
            case 13: {
                HostedFragment fragment = (HostedFragment) this.target;

                if (fragment.animationInfo != null) {
                    if (fragment.animationInfo == null) {
                        ValueHolder animationInfo = new ValueHolder(6, false);
                        Object defaultTransition = HostedFragment.DEFAULT_TRANSITION;

                        animationInfo.first = defaultTransition;
                        animationInfo.second = defaultTransition;
                        animationInfo.third = defaultTransition;

                        fragment.animationInfo = animationInfo;
                    }

                    fragment.animationInfo.getClass();
                }
                return;
            }
            case 14: {
                FragmentStackManager fragmentManager = (FragmentStackManager) this.target;

                // A null target fails with `NullPointerException`; otherwise this kind always ends
                // in the `IllegalStateException`.
                fragmentManager.getClass();
                throw new IllegalStateException("FragmentManager has not been attached to a host.");
            }
            case 15: {
                TextInputLayout layout = (TextInputLayout) this.target;
                View endIconView = layout.endLayout.endIconView;

                // Clicks the end icon from code, then makes its drawables jump to their current
                // state instead of animating the press.
                endIconView.performClick();
                endIconView.jumpDrawablesToCurrentState();
                return;
            }
            case 16: {
                ScrollbarController controller = (ScrollbarController) this.target;
                ValueAnimator animator = controller.fadeAnimator;
                int state = controller.animationState;

                // Only states 1 and 2 start a fade; any other state leaves the animator alone.
                if (state != 1 && state != 2) {
                    return;
                }

                // In state 1 the animator is running and is cancelled first, so the fade can start
                // from the value it has reached.
                if (state == 1) {
                    animator.cancel();
                }

                controller.animationState = 3;
                // For example, an animated value of 0.7 fades to 0 over 500 ms. The animator must
                // animate floats for this cast to work.
                animator.setFloatValues(((Float) animator.getAnimatedValue()).floatValue(), 0.0f);
                animator.setDuration(500L);
                animator.start();
                return;
            }
            case 17: {
                RecyclerView recyclerView = (RecyclerView) this.target;
                ItemAnimatorBase itemAnimator = recyclerView.mItemAnimator;

                if (itemAnimator == null) {
                    return;
                }

                PendingItemAnimator animator = (PendingItemAnimator) itemAnimator;

                ArrayList removedItems = animator.pendingRemovals;
                boolean noRemoved = removedItems.isEmpty();
                ArrayList movedItems = animator.pendingMoves;
                boolean noMoved = movedItems.isEmpty();
                ArrayList changedItems = animator.pendingChanges;
                boolean noChanged = changedItems.isEmpty();
                ArrayList addedItems = animator.pendingAdditions;
                boolean noAdded = addedItems.isEmpty();

                // With nothing pending in any of the four lists there is nothing to run.
                if (noRemoved && noMoved && noAdded && noChanged) {
                    return;
                }

                if (removedItems.size() > 0) {
                    ItemHolder firstItem = (ItemHolder) removedItems.get(0);

                    firstItem.getClass();
                    throw null;
                }

                removedItems.clear();

                if (!noMoved) {
                    // Each batch is copied into its own list, recorded in the animator's batch
                    // list, and the pending list is cleared so it can collect the next pass.
                    // Moves, then changes, then additions run in that order.
                    ArrayList copiedItems = new ArrayList();

                    copiedItems.addAll(movedItems);
                    animator.movesList.add(copiedItems);
                    movedItems.clear();

                    AnimationBatchRunner moveRunnable = new AnimationBatchRunner(animator, copiedItems, 0);

                    if (!noRemoved) {
                        MoveRecord anyItem = (MoveRecord) copiedItems.get(0);

                        anyItem.getClass();
                        throw null;
                    }
                    moveRunnable.run();
                }

                if (!noChanged) {
                    ArrayList copiedItems = new ArrayList();

                    copiedItems.addAll(changedItems);
                    animator.changesList.add(copiedItems);
                    changedItems.clear();

                    ReportErrorTask changeRunnable = new ReportErrorTask(animator, copiedItems, 6, false);

                    if (!noRemoved) {
                        ChangeRecord anyItem = (ChangeRecord) copiedItems.get(0);

                        anyItem.getClass();
                        throw null;
                    }
                    changeRunnable.run();
                }

                if (!noAdded) {
                    ArrayList copiedItems = new ArrayList();

                    copiedItems.addAll(addedItems);
                    animator.additionsList.add(copiedItems);
                    addedItems.clear();

                    AnimationBatchRunner addRunnable = new AnimationBatchRunner(animator, copiedItems, 1);

                    // Additions run right away only when no removals, moves or changes were
                    // pending in this pass.
                    if (!noRemoved || !noMoved || !noChanged) {
                        ItemHolder firstItem = (ItemHolder) copiedItems.get(0);

                        firstItem.getClass();
                        throw null;
                    }
                    addRunnable.run();
                }
                return;
            }
            case 18: {
                ((StaggeredGridLayoutManager) this.target).checkForGaps();
                return;
            }
            case 19: {
                releaseAndNotify();
                return;
            }
            case 20: {
                DropDownList view = (DropDownList) this.target;

                // `hoverRunnable` is cleared before the drawable state is refreshed.
                view.hoverRunnable = null;
                view.drawableStateChanged();
                return;
            }
            case 21: {
                ActionMenuView actionMenuView = ((Toolbar) this.target).mMenuView;

                // The overflow menu opens only when both the menu view and its presenter exist;
                // otherwise nothing happens.
                if (actionMenuView == null) {
                    return;
                }

                OverflowPresenter actionMenuPresenter = actionMenuView.mPresenter;

                if (actionMenuPresenter != null) {
                    actionMenuPresenter.showOverflowMenu();
                }
                return;
            }
            case 22: {
                AudioCapture capture = (AudioCapture) this.target;

                // Runs until `isRecording` turns false, reading into the same buffer on each pass.
                while (capture.isRecording) {
                    ((Buffer) capture.buffer).rewind();

                    int n = capture.audioRecord.read(capture.buffer, capture.buffer.remaining());

                    AudioFrame frame;

                    // A negative count from `AudioRecord.read` is an error code; that pass sends
                    // no frame.
                    if (n < 0) {
                        frame = null;
                    } else {
                        RingBuffer ringBuffer = capture.ringBuffer;
                        byte[] array = capture.buffer.array();

                        ringBuffer.getClass();
                        int offset = capture.buffer.arrayOffset();

                        // The frame covers the first `n` bytes of the buffer's backing array,
                        // starting at its array offset.
                        frame = new AudioFrame(array, offset, n);
                    }
                    if (frame != null) {
                        capture.callback.onData(frame);
                    }
                }
                return;
            }
            default: {
                Log.d("RtmpConnection", "starting main rx handler loop");

                RtmpSession connection = (RtmpSession) this.target;
                ChunkStreamTable chunkStreamTable = connection.chunkStreams;

                // The loop ends only through an interrupt; both exception handlers below set one
                // to stop it.
                while (!Thread.interrupted()) {
                    try {
                        RtmpPacket message = connection.packetReader.readPacket(connection.input);

                        // A null packet is skipped and reading goes on.
                        if (message == null) {
                            continue;
                        }
                        switch (message.header.messageType) {
                            case ABORT: {
                                // An abort resets the buffer of the chunk stream it names,
                                // dropping any partly received message.
                                chunkStreamTable.getChunkStream(((AbortMessage) message).chunkStreamId).buffer.reset();
                                break;
                            }
                            case USER_CONTROL_MESSAGE: {
                                UserControlMessage msgPacket = (UserControlMessage) message;
                                switch (msgPacket.eventType) {
                                    // End of stream is only logged here; the loop keeps reading.
                                    case STREAM_EOF: {
                                        Log.i("RtmpConnection", "handleRxPacketLoop(): Stream EOF reached, closing RTMP writer...");
                                        break;
                                    }
                                    case PING_REQUEST: {
                                        // Pong replies go out on chunk stream 2.
                                        ChunkStreamInfo pingStream = chunkStreamTable.getChunkStream(2);
                                        Log.d("RtmpConnection", "handleRxPacketLoop(): Sending PONG reply..");
                                        connection.send(new UserControlMessage(msgPacket, pingStream));
                                        break;
                                    }
                                }
                                break;
                            }
                            case WINDOW_ACKNOWLEDGEMENT_SIZE: {
                                // The window size received from the peer is only logged.
                                Log.d("RtmpConnection", "handleRxPacketLoop(): Setting acknowledgement window size: " + ((WindowAckSize) message).windowSize);
                                chunkStreamTable.getClass();
                                break;
                            }
                            case SET_PEER_BANDWIDTH: {
                                // The reply announces this side's socket send buffer size as the
                                // window size; for example, a 65536-byte buffer is sent as 65536.
                                int windowSize = connection.socket.getSendBufferSize();
                                chunkStreamTable.getClass();
                                ChunkStreamInfo controlStream = chunkStreamTable.getChunkStream(2);
                                Log.d("RtmpConnection", "handleRxPacketLoop(): Send acknowledgement window size: " + windowSize);
                                connection.send(new WindowAckSize(windowSize, controlStream));
                                break;
                            }
                            case COMMAND_AMF0: {
                                connection.handleCommand((CommandMessage) message);
                                break;
                            }
                            default: {
                                Log.w("RtmpConnection", "handleRxPacketLoop(): Not handling unimplemented/unknown packet of type: " + message.header.messageType);
                                break;
                            }
                        }
                    } catch (EOFException eof) {
                        // End of input stops the loop quietly, without reporting an error to the
                        // listener.
                        Thread.currentThread().interrupt();
                    } catch (IOException exc) {
                        // Any other read or decode failure is reported to the listener and logged,
                        // then the loop is stopped.
                        connection.listener.onError("Error reading packet: " + exc.getMessage());
                        Log.e("RtmpConnection", "Caught SocketException while reading/decoding packet, shutting down: " + exc.getMessage());
                        Thread.currentThread().interrupt();
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds kind 4 for the given handler; `run` for that kind only null-checks the handler's
     * callback.
     */
    public TaskRunnable(UsbDeviceHandler handler, UsbDevice device) {
        kind = 4;
        target = handler;
    }
}
