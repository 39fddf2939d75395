/*
 * Holds the main screen's one-shot events for the fetched store configuration or its failure, plus
 * the Rx subscriptions that end with the ViewModel. EventLiveData lets each value reach
 * observeEvent's callback once.
 */
package mainscreen

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import data.StoreRepository
import io.reactivex.disposables.CompositeDisposable
import vn.co.fennovo.sharkmarket.models.StoreConfig

class MainViewModel(val storeRepository: StoreRepository) : ViewModel() {
    val storeConfigEvent = EventLiveData<StoreConfig>()
    val storeConfigErrorEvent = EventLiveData<Throwable>()
    /**
     * onCleared clears this container, which disposes every subscription added to it.
     */
    val disposables = CompositeDisposable()

    override fun onCleared() {
        disposables.clear()
    }
}

/** A LiveData whose observeEvent runs once for each value set or posted. */
class EventLiveData<T> : MutableLiveData<T>() {
    /**
     * One flag shared by all observers. The first callback to see a value consumes it, so other
     * observers skip it, and so does a re-delivery after a restart.
     */
    private var pending = false

    override fun setValue(value: T) {
        pending = true
        super.setValue(value)
    }

    fun observeEvent(owner: LifecycleOwner, onEvent: (T) -> Unit) = observe(owner) {
        if (pending) {
            pending = false
            onEvent(it)
        }
    }
}
