/*
 * Runs a full-screen UI on a SurfaceView. A background update thread advances the registered view
 * transformers, redraws dirty children into an offscreen bitmap and copies that bitmap to the
 * surface. The SurfaceView's touch callback turns each MotionEvent into one or more pooled
 * GTTouchEvents. These are routed to the shown popup or to the children from top to bottom, and
 * the area that accepts a pointer is remembered so that its later moves and ups go straight back
 * to it. Popups may be queued from any thread and are put up one at a time by the update thread.
 * Shared state is guarded by three locks: the engine for the dirty flag, the transformer list, and
 * the popup container for the current popup.
 */
package com.tortavio.gtuitoolkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * The engine is itself the root view: the update thread draws its children and the touch code
 * hit-tests them, and it also receives the SurfaceHolder callbacks for its own surfaceView.
 */
public class GTUIEngine extends GTView implements SurfaceHolder.Callback {
    /**
     * Created in the constructor; the host must place this view on screen for surface callbacks
     * and touches to arrive.
     */
    public SurfaceView surfaceView;

    // debug flag
    private static final boolean D = false;
    private static final String TAG = "GTUIEngine";

    //Public interfaces
    public interface IEngineOwner {
        public GTUIEngine getEngine();
    }

    /**
     * A thread that runs the view transformers and draws the dirty views
     * to the surface.
     */
    public class UpdateThread extends Thread {
        /**
         * Set when the thread object is built, so the first frame's elapsed time counts from
         * construction and includes any time spent waiting for a surface.
         */
        private long lastUpdateTime = System.currentTimeMillis();
        private boolean mDone = false;
        private boolean mHasSurface;
        private boolean mHasFocus = true;
        private boolean mPaused;
        private boolean mContextLost;
        private int mWidth = 0;
        private int mHeight = 0;

        // Set when the surface size changes
        private boolean mSizeChanged;

        public UpdateThread() {
            super();

            setName("UpdateThread");
        }

        @Override
        public void run() {
            try {
                // The semaphore is static with one permit, so across all engines only one update
                // thread runs its loop at a time; another engine's thread blocks here until the
                // first one exits and releases it in finally.
                sUpdateSemaphore.acquire();
                guardedRun();
            } catch (InterruptedException e) {
                //don't care
            } finally {
                sUpdateSemaphore.release();
            }
        }

        /**
         * Sets mDone, wakes the loop if it is waiting, then blocks until run returns. An interrupt
         * received while joining is restored on the calling thread.
         */
        public void requestExitAndWait() {
                // don't call this from the update thread or it is a guaranteed
                // deadlock!
            synchronized(this) {
                mDone = true;
                notify();
            }
            try {
                join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * The loop sleeps while paused, unfocused, without a surface or with the context lost, but
         * never once exit is requested, so requestExitAndWait can always wake it.
         */
        private boolean needToWait() {
            return  (mPaused || !mHasFocus || !mHasSurface || mContextLost)
                && (! mDone);
        }

        public void surfaceCreated() {
            synchronized(this) {
                mHasSurface = true;
                mContextLost = false;
                // Setting the engine's mPopupRemoved makes the next dirty frame a full redraw, so
                // a freshly created surface gets painted completely instead of only the dirty
                // children.
                mPopupRemoved = true;
                notify();
            }
        }

        public void surfaceDestroyed() {
            synchronized(this) {
                mHasSurface = false;
                notify();
            }
        }

        /**
         * No notify is needed, because pausing only makes the loop wait at its next check.
         */
        public void onPause() {
            synchronized(this) {
                mPaused = true;
            }
        }

        public void onResume() {
            synchronized(this) {
                mPaused = false;
                notify();
            }
        }

        /**
         * Losing focus needs no wake-up; only regaining it notifies a waiting loop.
         */
        public void onWindowFocusChanged(boolean hasFocus) {
            synchronized (this) {
                mHasFocus = hasFocus;
                if (mHasFocus == true) {
                    notify();
                }
            }
        }

        /**
         * Called from surfaceChanged. Until a positive width and height arrive here, the loop
         * passes without drawing.
         */
        public void onWindowResize(int w, int h) {
            synchronized (this) {
                mWidth = w;
                mHeight = h;
                mSizeChanged = true;
            }
        }

        /**
         * Each pass waits until runnable and snapshots the size under the thread lock. It then
         * takes the pending dirty flag under the engine lock, advances and retires transformers,
         * draws if dirty, and finally puts up the next queued popup if none is showing.
         */
        private void guardedRun() throws InterruptedException {
            while (!mDone) {
                int w;
                int h;
                // Check if we need to wait before doing anything, then take the current size
                synchronized (this) {
                    if (needToWait()) {
                        while (needToWait()) {
                            wait();
                        }
                    }
                    // mDone can turn true while waiting, and returning here ends the loop without
                    // drawing another frame.
                    if (mDone) {
                        return;
                    }

                    boolean bSizeChanged = mSizeChanged;
                    w = mWidth;
                    h = mHeight;
                    mSizeChanged = false;
                }

                // draw a frame only if the size is valid
                if (w > 0 && h > 0) {
                    synchronized (GTUIEngine.this) {
                        // The pending flag is moved into mDirty under the same lock setDirty uses,
                        // so a setDirty call made while this frame runs is kept for the next pass
                        // instead of being lost.
                        mDirty = mPendingDirty;
                        mPendingDirty = false;
                    }

                    boolean bAnyMoving = false;

                    long currentTime = System.currentTimeMillis();
                    synchronized (mTransformerList) {
                        // Every transformer gets the same step, measured from the previous pass's
                        // start. Example: if that pass started at 1000 ms and this one at 1016 ms,
                        // each doTransform receives 0.016 seconds.
                        long elapsedTime = currentTime - lastUpdateTime;
                        ListIterator<GTViewTransformer> litr = mTransformerList.listIterator();
                        while (litr.hasNext()) {
                            // Any registered transformer marks the frame as moving, even one
                            // reporting it did not move, so frames are redrawn in full while the
                            // list is not empty.
                            bAnyMoving = true;
                            GTViewTransformer transformer = litr.next();
                            float elapsedSeconds = elapsedTime / 1000.0f;
                            boolean bMoved = transformer.doTransform(elapsedSeconds);
                            bAnyMoving |= bMoved;
                            boolean bRemove = transformer.shouldRemove();
                            if (bRemove) {
                                // Finished transformers are removed through the iterator, which is
                                // how an ArrayList may be changed during iteration. transformDone
                                // is called later, after the list lock is released.
                                mRemovedTransformerList.add(transformer);
                                litr.remove();
                            }
                        }
                    }

                    // mRemovedTransformerList is only used on this thread, so it needs no lock.
                    for (int i = 0; i < mRemovedTransformerList.size(); i++) {
                        GTViewTransformer trans = mRemovedTransformerList.get(i);
                        trans.transformDone();
                    }
                    mRemovedTransformerList.clear();

                    lastUpdateTime = currentTime;

                    // The popup container's lock keeps dismissPopup from removing the popup
                    // while a frame is drawn or the next popup is put up.
                    synchronized (mPopupContainer) {
                        // A full redraw happens when anything is moving, a popup is shown, or a
                        // popup was just removed or the surface recreated. Otherwise only dirty
                        // children are drawn over the previous offscreen contents.
                        if(mDirty) {
                            drawDirties(bAnyMoving || mPopup != null || mPopupRemoved);
                            mPopupRemoved = false;
                        }

                        // Only one popup is shown at a time, and the next one is taken from the
                        // queue only once mPopup is null. A popup whose shouldPresent returns
                        // false is dropped for good, and the following poll waits for the next
                        // pass.
                        if(mPopup == null) {
                            mPopup = mPopupQueue.poll();
                            if(mPopup != null) {
                                if(mPopup.shouldPresent() == true) {
                                    mPopupContainer.addChild( mPopup );
                                    // Marks the engine pending so the new popup appears on the
                                    // next pass.
                                    setDirty();
                                } else {
                                    mPopup = null;
                                }
                            }
                        }
                    }
                }

            }
        }

        /**
         * Everything is drawn into the offscreen bitmap, and then the whole bitmap is copied to
         * the surface, so the surface always receives a complete frame even when only some
         * children were redrawn. The loop calls this while holding the popup container lock.
         */
        public void drawDirties(boolean bAnyMoving) {
            if(mSurfaceHolder != null) {
                int numChildren = children.size();
                // A full redraw starts by filling the bitmap with black, so views that moved leave
                // nothing behind at their old places.
                if(bAnyMoving == true) {
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.BLACK);

                    mOffScreenCanvas.drawPaint(paint);
                }

                for(int i = 0; i < numChildren; i++) {
                    GTView child = children.get(i);

                    // A child's transformer may draw it. If the transformer reports it drew
                    // nothing, the child draws itself unless it is hidden.
                    if(child.mDirty == true || bAnyMoving == true ) {
                        boolean bDrawn = false;

                        if(child.mTransformer != null) {
                            bDrawn = child.mTransformer.doDraw(mOffScreenCanvas);
                        }

                        if(bDrawn == false && child.isHidden() != true) {
                            child.doDraw(mOffScreenCanvas, bAnyMoving);
                        }
                    }
                }

                // The popup container is drawn last, over every child and always in full.
                if(mPopup != null) {
                    mPopupContainer.doDraw(mOffScreenCanvas, true);
                }

                Canvas canvas = null;
                // Any exception while locking or copying is caught and that frame is not shown; a
                // canvas is posted only if one was obtained.
                try {
                    canvas = mSurfaceHolder.lockCanvas(null);
                    canvas.drawBitmap(mOffScreenBitmap,0,0,null);
                } catch(Exception e) {
                } finally {
                    if (canvas != null) {
                        mSurfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }

            }
        }
    }


    /**
     * Static, so it is shared by every engine in the process.
     */
    private static final Semaphore sUpdateSemaphore = new Semaphore(1);

    // Surface holder that can access the physical surface
    private SurfaceHolder mSurfaceHolder = null;

    // Offscreen layer drawing
    private Bitmap mOffScreenBitmap;
    private Canvas mOffScreenCanvas;

    /**
     * Indexed by pointer id. Each slot remembers the touch area that accepted that pointer, so its
     * moves, ups and cancels reach it without hit-testing; there are 256 slots.
     */
    private TouchHandler touchHandlers[];
    private ArrayList< GTViewTransformer > mTransformerList;
    private ArrayList< GTViewTransformer > mRemovedTransformerList;
    private TouchEventPool mTouchEventPool;
    private UpdateThread mUpdateThread;
    private Queue<GTPopup> mPopupQueue;
    private GTPopup mPopup;
    private GTView mPopupContainer;
    /**
     * Written by setDirty from any thread under the engine lock and consumed by the update thread
     * at the start of each pass.
     */
    private boolean mPendingDirty;
    /**
     * Requests a full redraw on the next dirty frame. It is set when a popup is dismissed or the
     * surface is created, and cleared after that frame is drawn.
     */
    private boolean mPopupRemoved;

    // Asset manager for the UI engine, if it needs assets.
    private GTAssetManager mAssetManager;

    /**
     * Reuses GTTouchEvent objects: obtain pops a free one or allocates a new one when the pool is
     * empty.
     */
    private class TouchEventPool {
        private final Stack<GTTouchEvent> mAvailable = new Stack<GTTouchEvent>();

        public TouchEventPool() {
        }

        public GTTouchEvent obtain() {
            return mAvailable.size() > 0 ? mAvailable.pop() : new GTTouchEvent();
        }

        /**
         * Recycle a touch event, return it back into the pool. The event must not be used again.
         * An event already in the pool is not added twice.
         */
        public void recycle(final GTTouchEvent event) {
            // contains is a linear scan. The guard matters because one event can be recycled up to
            // three times in a single dispatch, by the cached-handler path, at the end of
            // onTouchEvent and in fireTouchEvent.
            if (!mAvailable.contains(event))
                mAvailable.push(event);
        }
    }

    /**
     * Keeps the ITouchArea that an event carried when it was accepted. modifyTouchEvent writes it
     * back into later events for the same pointer.
     */
    private class TouchHandler {
        public ITouchArea mOrigHandler;

        public TouchHandler(GTTouchEvent event) {
            mOrigHandler = event.getHandler();
        }

        public ITouchArea getHandler() {
            return mOrigHandler;
        }

        public void modifyTouchEvent(GTTouchEvent event) {
            event.setHandler(mOrigHandler);
        }
    }

    /**
     * Builds the popup container, the pools, the queue and the offscreen bitmap at the given
     * resolution. It starts the update thread before any surface exists; the thread waits until
     * surfaceCreated and a positive surfaceChanged size arrive.
     */
    public GTUIEngine(Context context, GTAssetManager assetMgr, int inXResolution, int inYResolution) {
        super(context, 0, 0, inXResolution, inYResolution);

        mAssetManager = assetMgr;

        // The container spans the whole resolution and first darkens everything below it with
        // black at alpha 128 of 255, then draws its popup child on top.
        mPopupContainer = new GTView(mContext, 0, 0, inXResolution, inYResolution) {
            @Override
            public void doDraw(Canvas c, boolean bAll) {
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setAlpha(128);
                c.drawPaint(paint);

                super.doDraw(c, bAll);
            }
        };
        // Links the container to the engine as its parent, though it is never in the engine's
        // children list.
        mPopupContainer.m_Parent = this;

        touchHandlers = new TouchHandler[256];

        mTransformerList = new ArrayList<GTViewTransformer>();
        mRemovedTransformerList = new ArrayList<GTViewTransformer>();

        mTouchEventPool = new TouchEventPool();

        mPopupQueue = new ConcurrentLinkedQueue<GTPopup>();

        // An ARGB_8888 bitmap takes four bytes per pixel; for example, 1280 by 720 needs about 3.7
        // MB.
        mOffScreenBitmap = Bitmap.createBitmap(inXResolution, inYResolution, Bitmap.Config.ARGB_8888);

        //Tell the asset manager about this bitmap
        assetMgr.trackBitmap( mOffScreenBitmap );
        mOffScreenCanvas = new Canvas(mOffScreenBitmap);

        mUpdateThread = new UpdateThread();
        mUpdateThread.start();
        //Register ourselves as a listener for surface
        surfaceView = new SurfaceView(context) {
            @Override
            public boolean onTouchEvent(MotionEvent pMotionEvent) {
                // ACTION_MASK drops the pointer index bits that pointer down and up actions carry,
                // leaving only the action code.
                final int pointerAction = pMotionEvent.getAction() & MotionEvent.ACTION_MASK;

                switch (pointerAction) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        return handleTouchAction(pointerAction, pMotionEvent);
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Secondary pointers are dispatched as plain down and up events.
                        return handlePointerAction(MotionEvent.ACTION_DOWN, pMotionEvent);
                    case MotionEvent.ACTION_POINTER_UP:
                        return handlePointerAction(MotionEvent.ACTION_UP, pMotionEvent);
                    case MotionEvent.ACTION_MOVE:
                        return handleTouchMove(pMotionEvent);
                    // Any other masked action code, for example a hover, throws out of the touch
                    // callback.
                    default:
                        throw new IllegalArgumentException("Invalid Action detected: " + pointerAction);
                }
            }

        // Example of multi-touch usage, logs the pointers of an event.
        private void dumpEvent(MotionEvent event) {
            String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
              "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
            StringBuilder sb = new StringBuilder();
            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;
            // names is indexed by the masked code, from 0 for down to 6 for pointer up.
            sb.append("event ACTION_" ).append(names[actionCode]);
            if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                  || actionCode == MotionEvent.ACTION_POINTER_UP) {
              sb.append("(pid " ).append(action >>
                      MotionEvent.ACTION_POINTER_ID_SHIFT);
              sb.append(")");
            }
            sb.append("[" );
            for (int i = 0; i < event.getPointerCount(); i++) {
              sb.append("#" ).append(i);
              sb.append("(pid " ).append(event.getPointerId(i));

              sb.append(")=" ).append((int) event.getX(i));
              sb.append("," ).append((int) event.getY(i));
              if (i + 1 < event.getPointerCount())
                sb.append(";" );
            }
            sb.append("]" );
            GTUIEngine.this.log("Touch", sb.toString());
          }


            // Gives the index of the pointer that a pointer down or up refers to. Example: an
            // action of 0x0105 masks to 0x0100 and shifts by 8 to index 1.
            private int getPointerIndex(final MotionEvent pMotionEvent) {
                return (pMotionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            }

            // Each pointer in a move is dispatched separately. The result is true once any pointer
            // was handled, since the else branch only runs when both values are false.
            private boolean handleTouchMove(final MotionEvent pMotionEvent) {
                boolean bReturn = false;
                final int pointerCount = pMotionEvent.getPointerCount();
                for(int idx = 0;idx < pointerCount;idx++) {
                    int pointerID = pMotionEvent.getPointerId(idx);
                    boolean bHandled = fireTouchEvent(pMotionEvent.getX(idx), pMotionEvent.getY(idx), MotionEvent.ACTION_MOVE, pointerID,  pMotionEvent);
                    if( bReturn == true || bHandled == true) {
                        bReturn = true;
                    } else {
                        bReturn = false;
                    }
                }

                return bReturn;
            }

            // Sends one event per pointer, all with the same action; a primary down or up normally
            // carries a single pointer.
            private boolean handleTouchAction(final int pAction, final MotionEvent pMotionEvent) {
                boolean bReturn = false;
                final int pointerCount = pMotionEvent.getPointerCount();

                for(int idx = 0;idx < pointerCount;idx++) {
                    int pointerID = pMotionEvent.getPointerId(idx);
                    boolean bHandled = fireTouchEvent(pMotionEvent.getX(idx), pMotionEvent.getY(idx), pAction, pointerID, pMotionEvent);
                    if( bReturn == true || bHandled == true) {
                        bReturn = true;
                    } else {
                        bReturn = false;
                    }
                }
                return bReturn;
            }

            // Handle the pointer down/up actions (multi-touch)
            private boolean handlePointerAction(final int pAction, final MotionEvent pMotionEvent) {
                // Turns the action's pointer index into a pointer id, then searches for that id to
                // read its coordinates. If no pointer matches, the event is sent at 0,0.
                int pointerID = pMotionEvent.getPointerId(getPointerIndex(pMotionEvent));
                float x=0, y=0;
                for(int idx = 0;idx < pMotionEvent.getPointerCount();idx++) {
                    // Find corresponding pointer-index
                    int pid = pMotionEvent.getPointerId(idx);
                    if (pid == pointerID) {
                        x = pMotionEvent.getX(idx);
                        y = pMotionEvent.getY(idx);
                        break;
                    }
                }
                boolean bReturn = fireTouchEvent(x, y, pAction, pointerID, pMotionEvent);
                return bReturn;
            }

            // Each dispatch fills a pooled event with a copy of the MotionEvent made by
            // MotionEvent.obtain and puts the event back in the pool once dispatch returns.
            protected boolean fireTouchEvent(final float pX, final float pY, final int pAction, final int pointerID, final MotionEvent event) {
                GTTouchEvent td = mTouchEventPool.obtain();
                td.set(pX, pY, pAction, pointerID, MotionEvent.obtain(event));
                boolean bTouchReturn = false;
                bTouchReturn = onTouchEvent(td);

                mTouchEventPool.recycle(td);

                return bTouchReturn;
            }

            // Events other than down go first to the area cached for their pointer, and a true
            // result from it ends dispatch. Otherwise, and always for down, the event is
            // hit-tested against the shown popup or else the children, and the cache slot is
            // updated from the outcome.
            private boolean onTouchEvent(final GTTouchEvent touchEvent) {
                boolean bReturn = false;

                int p = touchEvent.getPointerID();

                // A down never uses the cache, so every new gesture starts with hit-testing.
                if(touchEvent.getAction() != MotionEvent.ACTION_DOWN) {
                    //Grab the cached touch handler
                    TouchHandler handler = touchHandlers[p];
                    if(handler != null) {
                        //Get the listener
                        ITouchArea area = handler.getHandler();
                        if(area != null) {
                            // The cached area decides the result: its onTouch value replaces this
                            // true.
                            bReturn = true;
                            // Replace this touches listener with the original one
                            handler.modifyTouchEvent(touchEvent);
                            // Up and cancel clear the slot before the area sees the event, so the
                            // pointer id starts fresh next gesture even if the area rejects the
                            // event.
                            if (touchEvent.getAction() == MotionEvent.ACTION_UP || touchEvent.getAction() == MotionEvent.ACTION_CANCEL)
                                touchHandlers[p] = null;
                            bReturn = area.onTouch(touchEvent);
                            mTouchEventPool.recycle(touchEvent);
                            if(bReturn == true) {
                                return true;
                            }
                        }
                    }
                }

                // While a popup is shown, the children below are never tested, and a touch outside
                // the popup's rect reaches nothing.
                if(mPopup != null) {
                    float touchX = touchEvent.getX();
                    float touchY = touchEvent.getY();
                    Rect mChildRect = mPopup.getRect();
                    if(mChildRect.contains((int)touchX, (int)touchY) == true) {
                        bReturn = mPopupContainer.onTouch(touchEvent);

                        if(bReturn == true) {
                            // Caches whatever handler the event carries after the container
                            // accepted it.
                            touchHandlers[p] = new TouchHandler(touchEvent);
                        }
                    }
                } else {
                    // Children are tried from the last one down, so later children, drawn on top,
                    // get the touch first.
                    for(int i = children.size() - 1; i >= 0; i--) {
                        GTView child = children.get(i);

                        float touchX = touchEvent.getX();
                        float touchY = touchEvent.getY();

                        Rect mChildRect = child.getRect();
                        if(mChildRect.contains((int)touchX, (int)touchY) == true) {
                            bReturn = child.onTouch(touchEvent);

                            //Stop processing when the listener returns true
                            if(bReturn == true) {
                                // A child that accepts without setting a handler leaves the
                                // pointer uncached, so its next events are hit-tested again.
                                if(touchEvent.getHandler() != null) {
                                    touchHandlers[p] = new TouchHandler(touchEvent);
                                } else {
                                    touchHandlers[p] = null;
                                }
                                break;
                            }
                        }
                    }
                }

                // A rejected event clears the slot. Example: a move that the cached area rejects
                // and no child takes ends the capture, so later moves are hit-tested.
                if(bReturn == false) {
                        touchHandlers[p] = null;
                }
                mTouchEventPool.recycle(touchEvent);

                return bReturn;
            }

        };
        // From here, surface creation, size changes and destruction reach the engine's callbacks
        // below.
        surfaceView.getHolder().addCallback(this);

    }

    /**
     * Only sets a flag; the current pass finishes, and the loop waits at its next check.
     */
    public void pause() {
        mUpdateThread.onPause();
    }

    public void resume() {
        mUpdateThread.onResume();
    }

    /**
     * Blocks until the update thread has ended, so it must be called from some other thread.
     */
    @Override
    public void cleanup() {
        // Halt our update thread, then release all our resources.
        mUpdateThread.requestExitAndWait();

        mSurfaceHolder = null;
        mOffScreenCanvas = null;
    }

    private void log(String s) {}

    private void log(String tag, String s) {}

    /**
     * Only records a request; several calls before the next pass produce a single frame.
     */
    @Override
    protected void setDirty() {
        synchronized(this) {
            mPendingDirty = true;
        }
    }

    /**
     * Matching transformers are compared by identity and only told to stop here. The update loop
     * removes any whose shouldRemove returns true.
     */
    public void removeAnimationsForView(GTView view) {
        synchronized (mTransformerList) {
            for (int i = 0; i < mTransformerList.size(); i++) {
                GTViewTransformer trans = mTransformerList.get(i);
                if (trans.mTargetView == view)
                    trans.stopTransform();
            }
        }
    }

    public void registerTransformer(GTViewTransformer inTransformer) {
        synchronized (mTransformerList) {
            mTransformerList.add(inTransformer);
        }
    }

    /**
     * ArrayList.remove drops the first equal entry without calling transformDone.
     */
    public void unregisterTransformer(GTViewTransformer inTransformer) {
        synchronized (mTransformerList) {
            mTransformerList.remove(inTransformer);
        }
    }

    /**
     * The queue is concurrent, so any thread may call this; the update thread shows the popup once
     * no other is up.
     */
    public void presentPopup( GTPopup pop ) {
        mPopupQueue.offer( pop );
    }

    /**
     * Only the popup currently shown is dismissed. Any other popup, including one still queued, is
     * left alone. The owner is notified before the container is emptied, which waits for a frame
     * being drawn.
     */
    public void dismissPopup( GTPopup pop ) {
        if( pop == mPopup )
        {
            // The owner hears of the dismissal before the popup leaves the container.
            if( pop.owner != null )
                pop.owner.onPopupDismissed(pop);

            synchronized (mPopupContainer) {
                mPopupContainer.removeChildren();
                mPopup = null;
                // Forces a full redraw so the darkened area under the popup is repainted.
                mPopupRemoved = true;
            }
            setDirty();
        }
    }

    /**
     * Only the new size is passed on; the format argument is not used.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mUpdateThread.onWindowResize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is stored before the thread is woken, so drawDirties finds it. RGBA_8888
        // matches the offscreen bitmap's four bytes per pixel.
        mSurfaceHolder = holder;
        mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
        setDirty();
        mUpdateThread.surfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only clears the thread's surface flag; the loop then waits before starting another pass.
        mUpdateThread.surfaceDestroyed();
    }
}
