package garrarix.pyrometer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import garrarix.pyrometer.FireOnDevice;

/**
 * Holds four fixed pages, in this order: sunlight temps, colour temps, averages and settings.
 * getSunlightFrag and getColorFrag depend on positions 0 and 1.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments = new ArrayList<Fragment>();

	//all fragments are created here
	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
		//temperatures only
	   //must create and pass arguments before fragment is added to the adapter
		MainTemp mainTempSunlight= new MainTemp();
		Bundle tempArgsSun = new Bundle();
		tempArgsSun.putBoolean("Sunlight",true);
		mainTempSunlight.setArguments(tempArgsSun);
		fragments.add(mainTempSunlight);
		MainTemp mainTempColor= new MainTemp();
		Bundle tempArgsColor = new Bundle();
		tempArgsColor.putBoolean("Sunlight",false);
		mainTempColor.setArguments(tempArgsColor);
		fragments.add(mainTempColor);
		AverageFragment avfragment = new AverageFragment();

		fragments.add(avfragment);

		SettingsFragment settingfrag = new SettingsFragment();
		fragments.add(settingfrag);
	}
	public void updateCarImages(){
		for (Fragment fragment : fragments) {
				// getInterfaces lists only the interfaces that the fragment's own class declares.
				// The match is on the name text, so any such interface whose name contains
				// FireOnDevice passes.
				for(Class interfcs :fragment.getClass().getInterfaces()){
				if (interfcs.toString().contains("FireOnDevice")) {
					((FireOnDevice) fragment).updateCarImage();
				}
			}
		}
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	/**
	 * After the activity is recreated the manager hands back the fragments it restored, so the list
	 * takes those in place of the new ones.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.set(position, fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public MainTemp getSunlightFrag(){
		return  (MainTemp) fragments.get(0);
	}
	public MainTemp getColorFrag(){
		return  (MainTemp) fragments.get(1);
	}
}
