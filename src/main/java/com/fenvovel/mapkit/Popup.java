/*
 * Places a caller-supplied view inside a parent so that it is centered on a screen point shifted
 * by offsetX/offsetY, using margins in FrameLayout.LayoutParams. show adds the view once, update
 * moves it later on the view's message queue, and dismiss removes it. When screenLocked is set,
 * both paths clamp the position so the popup stays inside the parent's bounds.
 */
package com.fenvovel.mapkit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view shown on top of the map at a screen location, centered on it and shifted by offsetX/offsetY.
 */
public class Popup {
    private ViewGroup m_parent = null;
    private View m_view = null;
    private boolean screenLocked = false;
    /**
     * Used both as the layout size and to center the popup, so these should match the view's real
     * size.
     */
    private int m_popupWidth = 0;
    private int m_popupHeight = 0;
    public int offsetX = 0;		// this is used to calculate the anchor point for the popup
    public int offsetY = 0;
    public Annotation annotation = null;	// this is the host annotation to this popup
    
    public Popup(ViewGroup parent, View popup, int width, int height) {
        m_parent = parent;
        m_view = popup;
        m_popupWidth = width;
        m_popupHeight = height;
    }
    
    public void show(int[] screenLoc) {
        // A view already attached is not added again, so repeated show calls are harmless.
        if (m_view != null && m_parent != null && m_view.getParent()==null) {
			// For example, screenLoc (300,500), size 200x100 and offsetY -60 give windowX 200 and
			// windowY 390.
			int windowX = offsetX + screenLoc[0] - m_popupWidth/2;
			int windowY = offsetY + screenLoc[1] - m_popupHeight/2;
			if ( screenLocked ) {
				// For example, with a parent 1080 wide and a popup 200 wide, x is capped at 880.
				// If the popup is wider than the parent, the max step wins and x becomes 0.
				windowX = Math.min(windowX, m_parent.getWidth() - m_popupWidth);
				windowX = Math.max(windowX, 0);
				windowY = Math.min(windowY, m_parent.getHeight() - m_popupHeight);
				windowY = Math.max(windowY, 0);
			}

            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(m_popupWidth, m_popupHeight);
            layout.setMargins(windowX, windowY, windowX+m_popupWidth, windowY+m_popupHeight);
			m_parent.addView(m_view, layout);
        }
    }
    
    public void update(final int[] screenLoc) {
        if (m_view != null && m_parent != null) {
    		// Runs later on the view's thread and reads screenLoc then, so changes made to that
    		// array before it runs are picked up.
    		m_view.post(new Runnable() {
        		@Override
        		public void run() {
        			int windowX = offsetX + screenLoc[0] - m_popupWidth/2;
        			int windowY = offsetY + screenLoc[1] - m_popupHeight/2;
        			if ( screenLocked ) {
        				windowX = Math.min(windowX, m_parent.getWidth() - m_popupWidth);
        				windowX = Math.max(windowX, 0);
        				windowY = Math.min(windowY, m_parent.getHeight() - m_popupHeight);
        				windowY = Math.max(windowY, 0);
        			}
        			
        	        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(m_popupWidth, m_popupHeight);
        	        layout.setMargins(windowX, windowY, windowX+m_popupWidth, windowY+m_popupHeight);
        	        m_view.setLayoutParams(layout);
        		}
        	});
        }
    }

    public void dismiss() {
        // Only removes the view while it is attached, so calling dismiss twice is harmless.
        if (m_view != null && m_parent != null && m_view.getParent() != null) {
        	m_parent.removeView(m_view);				
        }
    }
    
    public void setScreenLocked(boolean cond) {
    	screenLocked = cond;
    }
    
    /**
     * Hides the view without detaching it, so show will not add it again while it is hidden.
     */
    public void setVisibility(int visibility) {
    	if ( m_view != null ) {
    		m_view.setVisibility(visibility);
    	}
    }
}
