/*
 * Lists RaceDiscount options as RecyclerView rows showing fare, driver count and estimated price,
 * each with a request-taxi button. A button tap goes through the holder's onClick to the optional
 * listener set by setItemRaceDiscountClickListener, which gets the tapped view and the row's
 * adapter position. The constructor keeps the list it is given, not a copy.
 */
package br.gov.sp.prodam.taxi.passenger.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.model.RaceDiscount

import java.util.ArrayList

class RaceDiscountAdapter : RecyclerView.Adapter<RaceDiscountAdapter.MyViewHolder> {

    /**
     * Null until setItemRaceDiscountClickListener is called, and taps before then do nothing.
     */
    private var mItemRaceDiscountClickListener: ItemRaceDiscountClickListener? = null
    private var listRaceDiscount: ArrayList<RaceDiscount>
    private val mLayoutInflater: LayoutInflater

    constructor(mContext: Context, data: ArrayList<RaceDiscount>) {
        // Built once from the context and reused for every row.
        mLayoutInflater = LayoutInflater.from(mContext)
        this.listRaceDiscount = data
    }

    fun setItemRaceDiscountClickListener(itemRaceDiscountClickListener: ItemRaceDiscountClickListener) {
        mItemRaceDiscountClickListener = itemRaceDiscountClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = mLayoutInflater.inflate(R.layout.fragment_discount_items, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(myViewHolder: RaceDiscountAdapter.MyViewHolder, position: Int) {
        val raceDiscount = listRaceDiscount[position]
        myViewHolder.fare?.text = raceDiscount.fare
        // amountOfDrivers goes through toString, while fare and estimatedPrice are set as they
        // are.
        myViewHolder.amountOfDrivers?.text = raceDiscount.amountOfDrivers.toString()
        myViewHolder.estimatedPrice?.text = raceDiscount.estimatedPrice
    }

    override fun getItemCount(): Int {
        return listRaceDiscount.size
    }

    interface ItemRaceDiscountClickListener {
        fun onItemRaceDiscountClick(view: View, position: Int)
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var fare: TextView? = null
        var amountOfDrivers: TextView? = null
        var estimatedPrice: TextView? = null
        var currency: TextView? = null
        var btnRequestTaxi: Button? = null

        init {
            fare = itemView.findViewById(R.id.tv_discount_fare)
            amountOfDrivers = itemView.findViewById(R.id.tv_discount_amount_of_drivers)
            estimatedPrice = itemView.findViewById(R.id.tv_discount_estimated_price)
            currency = itemView.findViewById(R.id.currency)
            btnRequestTaxi = itemView.findViewById(R.id.btn_discount_request_taxi)
            // The holder is itself the click listener, so each row's button reports through its
            // own holder.
            btnRequestTaxi!!.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if (mItemRaceDiscountClickListener != null) {
                // adapterPosition is read at tap time, so it gives the row's current place in the
                // list and can be RecyclerView.NO_POSITION while the row is being removed.
                mItemRaceDiscountClickListener?.onItemRaceDiscountClick(view, adapterPosition)
            }
        }
    }
}
