package com.renmelix.wordguess;

import android.app.Application;

import com.renmelix.wordguess.Interface.Observable;
import com.renmelix.wordguess.Interface.Observer;
import com.renmelix.wordguess.Model.InivitationModel;

import java.util.concurrent.CopyOnWriteArrayList;

public class GameApplication extends Application implements Observable {

	/**
	 * addObserver skips an observer already in the list (by equals), so each one is notified once
	 * per event. Pushes notify from GcmIntentService's worker thread while screens add and remove
	 * themselves on the main thread, hence a copy-on-write list.
	 */
	private CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<Observer>();
	/**
	 * This one slot is shared by invitation, win status and cancel request. Each setter overwrites
	 * it, so every getter returns the model set last.
	 */
	private InivitationModel model;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void addObserver(Observer o) {
		if (observers.indexOf(o) < 0)
			observers.add(o);
	}

	@Override
	public void removeObserver(Observer o) {
		observers.remove(o);
	}

	public void setInvitationForUser(InivitationModel _model) {
		model = _model;
		notifyObserver("INVITATIONDATA");
	}

	/**
	 * The argument is an event tag such as INVITATIONDATA. Observers read the model through the
	 * matching getter.
	 */
	public void notifyObserver(String event) {

		for (Observer observer : observers) {
			observer.update(event);

		}

	}

	public InivitationModel getInvitationForUser() {
		return model;
	}

	public void setWinStatus(InivitationModel _model) {
		model = _model;
		notifyObserver("GAMEWINSTATUS");
	}

	public InivitationModel getWinstatus() {
		return model;
	}

	public void setCancelGameRequest(InivitationModel _model) {
		model = _model;
		notifyObserver("CANCELGAMEREQUEST");
	}

	public InivitationModel getCancelGameReq() {
		return model;
	}
}
