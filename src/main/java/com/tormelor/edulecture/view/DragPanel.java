/*
 * Builds a full-width panel that starts near the bottom of the screen with only a handle-high
 * strip showing, and a body frame below a header strip. A touch listener on the handle drags the
 * whole panel up or down within bounds and slides the handle sideways. On release the handle snaps
 * to the nearer side edge: it posts messages to a Handler, and each message steps the handle and
 * posts the next. All sizes come from the ScreenUtils base dimensions, and refreshLayout rebuilds
 * every child from fresh values.
 */
package com.tormelor.edulecture.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.res.ResourceIdsPrimary;
import app.util.ScreenUtils;

public class DragPanel extends FrameLayout {
		private FrameLayout.LayoutParams selfParams;
		private FrameLayout.LayoutParams handleParams;
		private FrameLayout handle;
		private int handleWidth;
		private int screenWidth;
		private int screenHeight;
		private int touchX;
		private int touchY;
		private Context context;
		private int handleHeight;
		private int headerHeight;
		private int bodyHeight;
		// Moves the handle 30px per message until it reaches the target position.
		private Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				int moveTo = bundle.getInt("MOVE_TO");
				int xpos = -1;
				// The step is kept within 0 and screenWidth - handleWidth. If the handle is
				// already at moveTo, xpos stays -1 and nothing is posted, which ends the loop.
				// Example with a target of 0 and a start of 100: 70, 40, 10, then -20 clamped to
				// 0, which equals the target, so it stops.
				if(handleParams.leftMargin > moveTo){
					xpos =  handleParams.leftMargin - 30;
					if(xpos < 0){
						xpos = 0;
					}
				}else if(handleParams.leftMargin < moveTo){
					xpos =  handleParams.leftMargin + 30;
					if(xpos > (screenWidth - handleWidth)){
						xpos = (screenWidth - handleWidth);
					}
				}
				if(xpos >= 0){
					handleParams.setMargins(xpos, 0, 0, 0);
					handle.setLayoutParams(handleParams);
					// onTouch only ever posts 0 or screenWidth - handleWidth as a target, and the
					// clamps above land on exactly those values, so the chain of messages ends at
					// the edge.
					if(xpos != moveTo){						
						sendMoveMessage(moveTo, true);
					}
				}
			}
		};

		public DragPanel(Context context, int scale) {
			super(context);
			this.context = context;
			// Sizes use the ScreenUtils base dimensions, not the Context's display metrics.
			screenWidth = ScreenUtils.scaleBaseWidth;
			screenHeight = ScreenUtils.scaleBaseHeight;
			initViews();
		}


		/**
		 * The target goes into a Bundle under "MOVE_TO", the key handleMessage reads. The handler
		 * was created with no Looper argument, so it runs on the thread that built this view.
		 */
		private void sendMoveMessage(int moveTo, boolean isForward){
			Message m = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("MOVE_TO", moveTo);
			m.setData(b);
			handler.sendMessage(m);
		}

		private void initViews() {
			// Clears the old children so that calls from refreshLayout don't stack a second base
			// and handle.
			removeAllViews();

			handleWidth = ScreenUtils.scaleWidthPx(57);
			handleHeight = ScreenUtils.scaleWidthPx(50);
			headerHeight = ScreenUtils.scaleWidthPx(30);
			bodyHeight = screenHeight - ScreenUtils.scaleWidthPx(145);

			selfParams = new FrameLayout.LayoutParams(screenWidth, headerHeight + bodyHeight);
			// A top margin of screenHeight - handleHeight leaves only a strip of handle height on
			// screen: this is the collapsed state.
			selfParams.setMargins(0, screenHeight - handleHeight, 0, 0);
			setLayoutParams(selfParams);

			/* DragPanel's base frame. */

			FrameLayout base = new FrameLayout(context);
			base.setBackgroundResource(ResourceIdsPrimary.dragPanelBackground);

			LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, bodyHeight);

			layoutParams.setMargins(0, headerHeight, 0, 0);

			base.setLayoutParams(layoutParams);
			addView(base);

			handle = new FrameLayout(context);				
			handle.setBackgroundResource(ResourceIdsPrimary.dragPanelHandle);
			handleParams = new FrameLayout.LayoutParams(handleWidth, handleHeight);
			// The handle starts at the right edge.
			handleParams.setMargins((screenWidth - handleWidth), 0, 0, 0);
			handle.setLayoutParams(handleParams);
			handle.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						touchY = (int)event.getY();
						touchX = (int)event.getX();
						break;
					case MotionEvent.ACTION_UP:
						int y = (int)event.getY();
						int x = (int)event.getX();
						int diffY = y - touchY;
						int diffX = x - touchX;
						// The panel's top margin must stay between screenHeight - bodyHeight
						// (fully open) and screenHeight - handleHeight (collapsed). A step that
						// would leave that range is dropped entirely, not clamped.
						if(((selfParams.topMargin + diffY) >= (screenHeight - bodyHeight)) && ((selfParams.topMargin + diffY) <= (screenHeight - handleHeight))){
							selfParams.setMargins(0, selfParams.topMargin + diffY, 0, 0);
							setLayoutParams(selfParams);							
						}
						int position = (handleParams.leftMargin + diffX);
						if((handleParams.leftMargin + diffX) < 0){
							position = 0;
						}else if((handleParams.leftMargin + diffX) > (screenWidth - handleWidth)){
							position = (screenWidth - handleWidth);
						}
						handleParams.setMargins(position, 0, 0, 0);
						handle.setLayoutParams(handleParams);
						// The handle snaps to whichever edge is nearer. Example: screenWidth 800
						// and handleWidth 57 give a maximum of 743 and a midpoint of 371, so a
						// release at 400 slides the handle to 743.
						if(position < (screenWidth - handleWidth) / 2){
							sendMoveMessage(0, true);
						}else{
							sendMoveMessage(screenWidth - handleWidth, true);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						int currentY = (int)event.getY();
						int currentX = (int)event.getX();
						// touchX and touchY are not reset on moves, so each offset is measured
						// from the ACTION_DOWN point in the handle's own coordinates.
						int mY = currentY - touchY;
						int mX = currentX - touchX;
						if(((selfParams.topMargin + mY) >= (screenHeight - bodyHeight)) && ((selfParams.topMargin + mY) <= (screenHeight - handleHeight))){
							selfParams.setMargins(0, selfParams.topMargin + mY, 0, 0);
							setLayoutParams(selfParams);
						}
						int px = (handleParams.leftMargin + mX);
						if((handleParams.leftMargin + mX) < 0){
							px = 0;
						}else if((handleParams.leftMargin + mX) > (screenWidth - handleWidth)){
							px = (screenWidth - handleWidth);
						}
						handleParams.setMargins(px, 0, 0, 0);
						handle.setLayoutParams(handleParams);									
						break;
					}
					// Consuming every event, ACTION_DOWN included, keeps the MOVE and UP events
					// for this gesture coming to the handle.
					return true;
				}

			});
			addView(handle);
			
			// The base swallows all touches so they don't fall through to views under the panel.
			base.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
				
			});

		}

		/**
		 * Re-reads the base size and rebuilds everything, which also returns the panel to
		 * collapsed with the handle at the right edge.
		 */
		public void refreshLayout(int scale){
			screenWidth = ScreenUtils.scaleBaseWidth;
			screenHeight = ScreenUtils.scaleBaseHeight;
			initViews();
		}
		
	}
