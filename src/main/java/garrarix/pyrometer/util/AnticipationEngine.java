/*
 * Estimates the temperature a probe will settle at before it gets there. StartCalc arms the
 * engine, and each reading passed to InsertTemp then starts an AsyncTask worker that updates the
 * shared difference fields. Once more than six samples have come in and the rates are within
 * bounds, a worker returns an estimate and clears the armed flag, so later readings are ignored
 * until StartCalc is called again. onPostExecute hands a non-null estimate to the FireOnDevice
 * callback.
 */
package garrarix.pyrometer.util;

import android.os.AsyncTask;
import android.util.Log;

import garrarix.pyrometer.FireOnDevice;
import garrarix.pyrometer.datastructure.ProbeTempData;

public class AnticipationEngine {

	FireOnDevice handlerFinished;
	
	public AnticipationEngine(FireOnDevice handler)
	{
		handlerFinished = handler;
	}
	
	private final int SAMPLETIME = 147;				//<time between samples
	/**
	 * Outer bounds on the scaled first and second differences; wider swings mean the reading is
	 * still too unsteady to estimate from.
	 */
	private final double STABLE_1D = 1000.0;
	private final double STABLE_2D = 1000.0;
	private final double SETTLED_1D = 100.0;
	private final double FF = 0.5;
	/**
	 * Horizon of the Taylor extrapolation, with its square and cube precomputed for the second and
	 * third terms.
	 */
	private final double TC = 1.7;
	private final double TCSquared = TC * TC;
	private final double TCCubed = TC * TCSquared;
	double deriv1Filter;
	double deriv2Filter;
	double tempFilter;
	double deriv1Prev;
	double deriv2Prev;				//<used as starting point for calculations

	double tempFilterPrev;			//<used as starting temperature
	volatile int samplecount = 0;
	volatile boolean begin_calcing = false;
	
	public void InsertTemp(ProbeTempData probetemp)
	{
		if (begin_calcing){
			new AnticipationWorker().execute(
				probetemp.temperature.getRawTemp(),
				probetemp.getCounter());
		}
	}

	public void StartCalc()
	{
		samplecount = 0;
		begin_calcing = true;
	}


	public class AnticipationWorker extends AsyncTask<Integer, Void, Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {

			// A worker queued before the result was found reports nothing more.
			if (!begin_calcing)
				return null;
			int tempIn = params[0];
			samplecount++;
			
			//TODO: filter this calc
			tempFilter = tempIn;

			// Backward differences against the values the previous worker saved, so samples must
			// be handled in arrival order for these to stand for rate, change of rate and change
			// of that.
			double deriv1_temp = tempFilter - tempFilterPrev;
			double deriv2_temp = deriv1_temp - deriv1Prev;
			double deriv3_temp = deriv2_temp - deriv2Prev;
			tempFilterPrev = tempFilter;
			deriv1Prev = deriv1_temp;
			deriv2Prev = deriv2_temp;
			// Scales per-sample differences by 1000/147, about 6.8; a change of 5 raw units gives
			// about 34.0.
			deriv1Filter = (1000.0 / SAMPLETIME) * deriv1_temp;
			deriv2Filter = (1000.0 / SAMPLETIME) * deriv2_temp;
			double deriv3Filter;			//TODO: do filtering.
			deriv3Filter = deriv3_temp;

			//2.do temp extrapolation
				if(samplecount > 6 &&
						deriv1Filter <= STABLE_1D && deriv1Filter>= (-1.0 * STABLE_1D) &&
						deriv2Filter <= STABLE_2D && deriv2Filter >= (-1.0 * STABLE_2D))
				{
					double Taylor;
					int TempFinished;
					// A rate inside plus or minus 100 counts as settled and the current reading is
					// the answer. Otherwise the code extrapolates: scaled differences of 136.05
					// and 13.61 with a third of 0 give Taylor of about 231.29 + 19.66 = 250.95,
					// and half of that lifts a reading of 500 to 625.
					if(deriv1Filter < (SETTLED_1D) && deriv1Filter >= (-1.0 * SETTLED_1D)){
						TempFinished = (int)(tempFilter > 0 ? tempFilter + 0.5:tempFilter - 0.5);
						Log.i("Pyrometer-Anticipation", "No Taylor needed. TempFinished=" + TempFinished);
					}else{
						Taylor = deriv1Filter * TC + deriv2Filter * TCSquared / 2.0 + deriv3Filter * TCCubed / 6.0;

						TempFinished = (int)(tempFilter + Taylor * 0.5);
					}
					// Clearing the flag stops InsertTemp from starting more workers, and the
					// workers already queued from reporting.
					begin_calcing = false;
					return TempFinished;
				}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Runs on the UI thread; null means no estimate yet, so only a finished result reaches
			// the callback.
			if (result != null)
				handlerFinished.anticipationFinished(result);
		}
	}
}
