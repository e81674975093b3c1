/*
 * Shows the fares for the passenger's current race in a full-screen dialog, then submits the race
 * with the chosen fare through RacesInterface. One Realm is kept in mRealm from onCreate to
 * onDestroy, and both the fare click and the fare reload read the stored Race or Passenger from
 * it. The fares come in the arguments bundle and go through populateListRaceDiscount, which
 * rebuilds listRaceDiscount and the adapter; clicks come back as positions into that list.
 * EventBus delivery runs only between onStart and onStop, so DiscountEvent and TaxiRioAlertEvent
 * are handled only while the dialog is started.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.adapter.RaceDiscountAdapter
import br.gov.sp.prodam.taxi.passenger.constants.BUTTON_OK
import br.gov.sp.prodam.taxi.passenger.constants.CLOSE_DIALOG
import br.gov.sp.prodam.taxi.passenger.constants.DISCOUNT_CLOSE_SCREEN
import br.gov.sp.prodam.taxi.passenger.constants.IS_PAYMENT_CHANGED
import br.gov.sp.prodam.taxi.passenger.constants.LIST_RACE_DISCOUNT
import br.gov.sp.prodam.taxi.passenger.constants.RACE
import br.gov.sp.prodam.taxi.passenger.constants.TAXI_RIO_DIALOG_ALERT
import br.gov.sp.prodam.taxi.passenger.constants.WARNING
import br.gov.sp.prodam.taxi.passenger.constants.WITHOUT_RACE
import br.gov.sp.prodam.taxi.passenger.event.DiscountEvent
import br.gov.sp.prodam.taxi.passenger.event.MessageEvent
import br.gov.sp.prodam.taxi.passenger.event.TaxiRioAlertEvent
import br.gov.sp.prodam.taxi.passenger.extension.closeDialog
import br.gov.sp.prodam.taxi.passenger.extension.createViewPaymentMethod
import br.gov.sp.prodam.taxi.passenger.extension.createViewWithoutRace
import br.gov.sp.prodam.taxi.passenger.extension.hideLoading
import br.gov.sp.prodam.taxi.passenger.extension.removeRace
import br.gov.sp.prodam.taxi.passenger.extension.showDialogError
import br.gov.sp.prodam.taxi.passenger.extension.showFrameRequestTaxi
import br.gov.sp.prodam.taxi.passenger.model.GetFaresModel
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.PaymentMethodEnum
import br.gov.sp.prodam.taxi.passenger.model.Race
import br.gov.sp.prodam.taxi.passenger.model.RaceDiscount
import br.gov.sp.prodam.taxi.passenger.rest.RacesInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService

import io.realm.Realm

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Response

/**
 * Dialog listing the fares for the current race. Picking one sends the race request. The 422 reply
 * and the alert's BUTTON_OK event reload the list in place.
 */
class DiscountFragment : DialogFragment(), RaceDiscountAdapter.ItemRaceDiscountClickListener {

    /**
     * Opened in onCreate and closed in onDestroy; being lateinit, any use before onCreate throws.
     */
    lateinit var mRealm: Realm

    /**
     * Adapter data. onItemRaceDiscountClick indexes it by adapter position, so it must be the same
     * list the current adapter was built from, which populateListRaceDiscount keeps true by
     * replacing both together.
     */
    private var listRaceDiscount: ArrayList<RaceDiscount> = arrayListOf()

    /**
     * Replaced on every 422 reply, so the BUTTON_OK reload and returnErrorResponse dismiss the
     * most recently shown alert.
     */
    internal var taxiRioAlert = TaxiRioAlert()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideLoading(activity.supportFragmentManager)

        // The request-taxi frame stays hidden while fares are shown; closeDialogDiscount brings it
        // back through showFrameRequestTaxi.
        activity.findViewById<FrameLayout>(R.id.frame_request_taxi).visibility = View.GONE

        // Removes the title bar; the full-screen size and translucent status bar are applied in
        // onStart.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragment)

        mRealm = Realm.getDefaultInstance()
    }

    /**
     * Wires the three exits. The close button and the close text both use closeDialogDiscount,
     * while changing the payment method takes a different path.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_discount, container, false)

        // Ir para a tela de alteração do meto de pagamento
        view.findViewById<TextView>(R.id.btn_change_payment_method).setOnClickListener {
            // Only dismisses before opening the payment method view, so unlike closeDialogDiscount
            // the request frame is not shown again here.
            dialog.dismiss()

            createViewPaymentMethod(activity.supportFragmentManager)
        }

        view.findViewById<ImageButton>(R.id.btn_close_dialog_discount).setOnClickListener {
            closeDialogDiscount()
        }

        view.findViewById<TextView>(R.id.tv_close_dialog_discount).setOnClickListener {
            closeDialogDiscount()
        }

        return view
    }

    // Populando a tela
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets the enter and exit animation on this dialog's own window.
        dialog.window.attributes.windowAnimations = R.style.TaxiRioDialogAnimation

        // Não Cancela o Dialog do touch
        isCancelable = false

        // Filled inside the use block below, which opens a second Realm instance and closes it
        // when the block ends.
        var passenger: Passenger?

        Realm.getDefaultInstance().use {
            // The copy is made while that instance is still open, so the detached Passenger can be
            // read after use closes it.
            passenger = it.copyFromRealm(it.where(Passenger::class.java).findFirst()) ?: Passenger()
        }

        // Atualizando método de pagamento
        if (passenger!!.associatedPaymentMethod != null && passenger!!.associatedPaymentMethod?.pindex == PaymentMethodEnum.PAYMENT_CREDIT_CARD.index) {
            // Exactly one payment row is visible: credit when pindex matches PAYMENT_CREDIT_CARD,
            // debit when it matches PAYMENT_DEBIT_CARD, and cash when the method is null or has
            // any other index.
            view.findViewById<LinearLayout>(R.id.payment_selected_credit).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.payment_selected_debit).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.payment_selected_cash).visibility = View.GONE
        } else if (passenger!!.associatedPaymentMethod != null && passenger!!.associatedPaymentMethod?.pindex == PaymentMethodEnum.PAYMENT_DEBIT_CARD.index) {
            view.findViewById<LinearLayout>(R.id.payment_selected_credit).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.payment_selected_debit).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.payment_selected_cash).visibility = View.GONE
        } else {
            // Método de pagamento dinheiro.
            view.findViewById<LinearLayout>(R.id.payment_selected_credit).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.payment_selected_debit).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.payment_selected_cash).visibility = View.VISIBLE
        }

        // Starts empty, so a missing LIST_RACE_DISCOUNT argument ends in the unavailable branch.
        val list = ArrayList<RaceDiscount>()

        // Recuperando os valores salvo no bundle.
        if (arguments.getSerializable(LIST_RACE_DISCOUNT) != null) {
            list.addAll(arguments.getSerializable(LIST_RACE_DISCOUNT) as ArrayList<RaceDiscount>)
        }

        // With no fares, the unavailable panel replaces the list, and tapping the panel closes the
        // dialog the same way the close buttons do.
        if (list.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.discount_driver_available).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.discount_driver_unavailable).visibility = View.VISIBLE

            view.findViewById<LinearLayout>(R.id.discount_driver_unavailable).setOnClickListener {
                closeDialogDiscount()
            }
        } else {
            view.findViewById<LinearLayout>(R.id.discount_driver_unavailable).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.discount_driver_available).visibility = View.VISIBLE

            // An empty destination address adds a notice alongside the fares; tapping the notice
            // closes the dialog.
            if (passenger!!.currentRace.geolocationData.destination.formattedAddress.isEmpty()) {
                view.findViewById<LinearLayout>(R.id.lb_msg_discount_empty_address).visibility = View.VISIBLE

                view.findViewById<LinearLayout>(R.id.lb_msg_discount_empty_address).setOnClickListener {
                    closeDialogDiscount()
                }
            }

            // Reached only with at least one fare; the BUTTON_OK reload in onTaxiRioAlertEvent
            // calls it again with the new list.
            populateListRaceDiscount(list)
        }

        // Verifica se o método de pagamento mudou.
        if (arguments.getSerializable(IS_PAYMENT_CHANGED) != null) {
            // A true IS_PAYMENT_CHANGED opens a LoadingUpdateDialog over this one with an empty
            // tag; false or a missing key shows nothing.
            if (arguments.getSerializable(IS_PAYMENT_CHANGED) as Boolean) {
                val dialog = LoadingUpdateDialog()
                fragmentManager?.let { dialog.show(it, "") }
            }
        }
    }

    // Método de seleção do item setado na lista de tarifas.
    override fun onItemRaceDiscountClick(view: View, position: Int) {
        // Copies the chosen fare's id, fare and flag into the stored race's raceDiscount, saves
        // it, then posts the whole race to requestTaxi and routes the reply by HTTP status.
        Log.d("TAXI.LOG", "Item $position selecionado. ")

        // Procurando no Realm a corrida atual.
        val race = mRealm.where(Race::class.java).findFirst() ?: return
        // With no stored Race the click is ignored. Edits go to a detached copy, because a managed
        // object may only be changed inside a transaction.
        val mRace = mRealm.copyFromRealm(race)

        // position comes from the adapter built on this same list, so it is in range as long as
        // the two were built together.
        val selectedDiscount = listRaceDiscount[position]
        val raceDiscount = mRace.raceDiscount
        Log.d("TAXI.LOG", selectedDiscount.id)
        raceDiscount.id = selectedDiscount.id
        raceDiscount.fare = selectedDiscount.fare
        raceDiscount.flag = selectedDiscount.flag

        // Only raceDiscount is written here; the whole race, with the server's raceId, is saved
        // later on a 202 reply.
        mRace.apply {
            mRealm.executeTransaction {
                it.copyToRealmOrUpdate(mRace.raceDiscount)
            }
        }

        // Instanciando a inteface de deslocamento.
        val racesInterface = NetworkService(activity).createService(RacesInterface::class.java)

        // A null service or call sends nothing and leaves the dialog open.
        racesInterface?.requestTaxi(mRace)?.let {
            it.enqueue(object : TaxiRioCallback<Race>(fragmentManager) {

                // On a transport failure this dialog is closed, the no-race view is created and
                // the server error dialog is shown.
                override fun onFailure(call: Call<Race>?, t: Throwable?) {
                    super.onFailure(call, t)
                    Log.e("TAXI.LOG", t?.message.toString())

                    dialog.dismiss()

                    createViewWithoutRace(activity.supportFragmentManager)

                    // Erro interno no servidor.
                    showDialogError(activity.supportFragmentManager, getString(R.string.error_server), true, false, 10)
                }

                override fun onResponse(call: Call<Race>?, response: Response<Race>?) {
                    super.onResponse(call, response)

                    // 202 moves to CancelFragment, 409 reports a race already open, 422 keeps the
                    // dialog open behind a fare alert, and every other code, or a null response,
                    // closes the dialog with a server error.
                    when (response?.code()) {
                        202 -> {
                            // Continuar a busca por corridas em andamento.
                            // Fechar o dialogo de confirmar a corrida.
                            dialog.dismiss()

                            // Posts CLOSE_DIALOG with an empty message so other subscribers close
                            // their dialogs.
                            EventBus.getDefault().post(MessageEvent("", CLOSE_DIALOG))

                            // Only raceId is taken from the reply body. The rest of mRace stays as
                            // built locally, and copyToRealmOrUpdate inserts it or overwrites the
                            // stored row with the same primary key.
                            val mRaceReturn = response.body()!!
                            mRace.raceId = mRaceReturn.raceId
                            mRealm.executeTransaction {
                                it.copyToRealmOrUpdate(mRace)
                            }

                            // CancelFragment receives the race, including the new raceId, under
                            // the RACE key.
                            val args = Bundle()
                            args.putSerializable(RACE, mRace)
                            val mCancelFragment = CancelFragment()
                            mCancelFragment.arguments = args

                            // commitAllowingStateLoss lets the replace go through even after the
                            // activity has saved its state, at the cost of the change being lost
                            // if that state is restored.
                            activity.supportFragmentManager.beginTransaction().replace(br.gov.sp.prefeitura.sptaxi.passenger.R.id.frame_request_taxi, mCancelFragment).commitAllowingStateLoss()
                            // % Importante essa parte continua a pesquisa e posta a mensagem e aciona o CancelFragment.
                            // Post de mensagem. "Warning finding drivers
                            EventBus.getDefault().post(MessageEvent(getString(R.string.warning_finding_drivers), WARNING, true, 60, true))
                        }

                        409 -> {
                            Log.e("TAXI.LOG", response.errorBody()!!.byteStream().toString())

                            // Same teardown as the failure path, with the ride-already-open
                            // message instead of the server error.
                            dialog.dismiss()

                            createViewWithoutRace(activity.supportFragmentManager)

                            // Corrida já aberta
                            showDialogError(activity.supportFragmentManager, getString(R.string.ride_already_open), true, false, 10)
                        }

                        // The fare changed. The dialog stays open, and pressing OK on this alert
                        // comes back as a BUTTON_OK TaxiRioAlertEvent, which reloads the fares.
                        422 -> {
                            // A fresh alert is built each time, so the field always points at the
                            // one currently on screen.
                            taxiRioAlert = TaxiRioAlert()
                            taxiRioAlert.title = getString(R.string.fare_has_changed)
                            taxiRioAlert.msg = getString(R.string.check_fare_price_information)
                            taxiRioAlert.type = BUTTON_OK
                            taxiRioAlert.show(activity.supportFragmentManager, TAXI_RIO_DIALOG_ALERT)
                        }

                        else -> {
                            // Unlike the 409 path, this branch also posts CLOSE_DIALOG before
                            // dismissing.
                            Log.e("TAXI.LOG", response?.errorBody()!!.byteStream().toString())

                            // Cancelar a solicitação.
                            EventBus.getDefault().post(MessageEvent("", CLOSE_DIALOG))
                            dialog.dismiss()

                            createViewWithoutRace(fragmentManager)

                            // Erro interno no servidor.
                            showDialogError(activity.supportFragmentManager, getString(R.string.error_server), true, false, 10)
                        }
                    }
                }
            })
        }
    }

    // Receive a event message type at any time
    @Subscribe
    fun discountFragmentEvents(discountEvent: DiscountEvent) {
        when {
            // Only DISCOUNT_CLOSE_SCREEN is handled. It closes the dialog only while it is showing.
            discountEvent.id == DISCOUNT_CLOSE_SCREEN -> {
                if (dialog.isShowing) {
                    closeDialogDiscount()
                }
            }
        }
    }

    // Receive a event message type at any time
    @Subscribe
    fun onTaxiRioAlertEvent(taxiRioAlertEvent: TaxiRioAlertEvent) {
        // Any BUTTON_OK TaxiRioAlertEvent received while started triggers a fare reload, whether
        // or not it came from the 422 alert; other messages are ignored.
        when (taxiRioAlertEvent.message) {
            BUTTON_OK -> {
                // Procurar o passageiro atual
                val passenger = mRealm.where(Passenger::class.java).findFirst() ?: return
                // With no stored passenger the reload stops and the alert stays open.
                val mPassenger = mRealm.copyFromRealm(passenger)

                // Instanciando a inteface de requisição.
                val racesInterface = NetworkService(activity).createService(RacesInterface::class.java)

                // The new fare query reuses the passenger's payment method and the current race's
                // origin and destination.
                val mFaresModel = GetFaresModel()
                mFaresModel.associatedPaymentMethod = mPassenger.associatedPaymentMethod
                mFaresModel.origin = mPassenger.currentRace.geolocationData.origin
                mFaresModel.destination = mPassenger.currentRace.geolocationData.destination

                // Consulta as tarifas.
                racesInterface?.getFares(mFaresModel)?.let {
                    it.enqueue(object : TaxiRioCallback<ArrayList<RaceDiscount>>(fragmentManager) {

                        override fun onResponse(call: Call<ArrayList<RaceDiscount>>?, response: Response<ArrayList<RaceDiscount>>?) {
                            super.onResponse(call, response)

                            // On 200 the alert is dismissed first. A null body leaves the list as
                            // it was, and an empty list switches to the unavailable panel without
                            // replacing the adapter.
                            if (response?.code() == 200) {
                                // Tarifas OK.
                                Log.d("TAXI.LOG", "Tarifa Mudou - Atualizando a lista de desconto da corrida. ")

                                taxiRioAlert.dismiss()

                                val list = response.body()

                                if (list != null) {
                                    if (!list.isEmpty()) {
                                        view!!.findViewById<LinearLayout>(R.id.discount_driver_unavailable).visibility = View.GONE
                                        view!!.findViewById<LinearLayout>(R.id.discount_driver_available).visibility = View.VISIBLE
                                        populateListRaceDiscount(list)
                                    } else {
                                        view!!.findViewById<LinearLayout>(R.id.discount_driver_unavailable).visibility = View.VISIBLE
                                        view!!.findViewById<LinearLayout>(R.id.discount_driver_available).visibility = View.GONE
                                    }
                                }
                            } else {
                                Log.e("TAXI.LOG", response?.errorBody()!!.byteStream().toString())
                                // Any other status, or a transport failure, runs
                                // returnErrorResponse, which also clears the stored race.
                                returnErrorResponse()
                            }
                        }

                        override fun onFailure(call: Call<ArrayList<RaceDiscount>>?, t: Throwable?) {
                            super.onFailure(call, t)
                            Log.e("TAXI.LOG", t?.message.toString())
                            returnErrorResponse()
                        }
                    })
                }
            }
        }
    }

    /**
     * Registration here pairs with unregistering in onStop, so events posted while the dialog is
     * stopped are not delivered to it.
     */
    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)

        dialog.window.apply {
            setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // MATCH_PARENT in both directions makes the dialog fill the screen.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onStop() {
        // Unregisters before super.onStop so that no event reaches the fragment once it has
        // stopped.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The request button is re-enabled only when the activity's current layout contains it.
        if (activity.findViewById<AppCompatButton>(R.id.btn_request_taxi) != null) {
            activity.findViewById<AppCompatButton>(R.id.btn_request_taxi).isEnabled = true
        }

        // After this, mRealm is closed and its managed objects can no longer be read.
        mRealm.close()
    }

    /**
     * Copies the caller's list into a new ArrayList and builds a new adapter on that copy, so
     * clicks always index the list that is on screen.
     */
    internal fun populateListRaceDiscount(list: ArrayList<RaceDiscount>) {

        listRaceDiscount = ArrayList()
        listRaceDiscount.addAll(list)

        // Valor referente a tarifa na classe discount já vem preenchida com a bandeirada, vai ser usado somente para mostrar a bandeirada da Tarifa em questão.
        if (!listRaceDiscount.isEmpty()) {
            // Every fare carries the flag value, so only the first entry's flag is shown.
            view!!.findViewById<TextView>(R.id.label_race_flag).text = listRaceDiscount[0].flag

            listRaceDiscount.forEach {
                Log.d("TAXI.LOG", it.id + " " + it.fare + "valor" + it.estimatedPrice)

                // Placeholder rule: an estimatedPrice of "0" or an empty one becomes "--", while
                // "12.50" stays as it is. The copy is shallow, so this changes the objects in the
                // caller's list too.
                if (it.estimatedPrice == "0" || it.estimatedPrice == "") {
                    it.estimatedPrice = "--"
                }
            }
        }

        // Mostrar a lista de descontos.
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.rv_list_discount)
        // The list's size does not change with its contents, which lets RecyclerView skip some
        // layout passes.
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        // A new adapter is built on every call, with this fragment as its click listener.
        val adapter = RaceDiscountAdapter(activity, listRaceDiscount)
        adapter.setItemRaceDiscountClickListener(this)
        recyclerView.adapter = adapter
    }

    /**
     * Shared exit used by both close controls, the unavailable panel, the empty-address notice and
     * DISCOUNT_CLOSE_SCREEN.
     */
    private fun closeDialogDiscount() {
        // Fecha o dialog de tarifas.
        dialog.dismiss()

        // Shows again the request-taxi frame that onCreate hid.
        showFrameRequestTaxi(activity)
    }

    /**
     * Full teardown after a failed fare reload: closes both this dialog and the fare alert, then
     * calls closeDialog, clears the race with WITHOUT_RACE, creates the no-race view and shows the
     * server error.
     */
    internal fun returnErrorResponse() {
        dialog.dismiss()
        taxiRioAlert.dismiss()

        activity.apply {
            closeDialog(supportFragmentManager)
            removeRace(mRealm, WITHOUT_RACE)
            createViewWithoutRace(supportFragmentManager)
            // Inside apply, this refers to the activity, so the label makes the fragment's
            // getString explicit.
            showDialogError(supportFragmentManager, this@DiscountFragment.getString(R.string.error_server), true, false, 10)
        }
    }
}
