/*
 * Turns touches on a RecyclerView into item clicks. Each intercepted event is checked for a child
 * view under its coordinates and passed to a gesture detector. When the detector reports a single
 * tap, the listener gets that child and its layout position.
 */
package br.gov.sp.prodam.taxi.passenger.listener

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Classe que extende as funcionalidades do onClick da RecyclerView
 */

class RecyclerItemClickListener(context: Context, private val mListener: OnItemClickListener?) : RecyclerView.OnItemTouchListener {


    //Interface para implementar a ação do usuário ao clicar no item
    interface OnItemClickListener {
        fun onItemClick(view: View, pos: Int)
    }

    /**
     * Only onSingleTapUp returns true here, so the detector's onTouchEvent is true just for the
     * lifting event of a tap, not for the down event or moves.
     */
    private val mGestureDetector: GestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            Log.i("RecycleItem", "GestureDetector.onSingleTapUp: ")
            return true
        }
    })

    //Implementação da ação do usuario ao clicar no item
    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        Log.i("RecycleItem", "onInterceptTouchEvent: ")
        val child: View? = view.findChildViewUnder(e.x, e.y)
        // The && short-circuits, so the detector is fed only while a child is under the touch and
        // a listener exists. Returning true intercepts the gesture, sending later events to
        // onTouchEvent, which only logs.
        return if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            mListener.onItemClick(child, view.getChildLayoutPosition(child))
            true
        } else false
    }

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {
        Log.i("RecycleItem", "onTouchEvent: ")
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        Log.i("RecycleItem", "onRequestDisallowInterceptTouchEvent: ")
    }

}
