/*
 * Event of type "wigetMomentChange" that carries a moment id and its ForecastState.
 */
package app.background;

import app.time.ForecastState;

import rs.core.event.Event;

public class MomentChangeEvent extends Event {

    public String momentId;
    public ForecastState moment;

    public MomentChangeEvent(String momentId, ForecastState moment) {
        super("wigetMomentChange");
        this.momentId = momentId;
        this.moment = moment;
    }
}
