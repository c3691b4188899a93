/*
 * Stand-in for the AndroidPicker library (cn.qqtheme.framework.picker): only the members this app
 * calls. show() opens a dialog with three linked NumberPickers (province, its cities, their
 * counties); its confirm button reports the three names.
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class AddressPicker {

    /** Told the chosen names when the dialog is confirmed ("" for a level with no entries). */
    public interface OnAddressPickListener {
        void onAddressPicked(String province, String city, String county);
    }

    /** A province and its cities (fastjson fills it from assets/city.json). */
    public static class Province {
        private String areaName;
        private ArrayList<City> cities = new ArrayList<>();

        public Province() {
        }

        public String getAreaName() {
            return areaName;
        }

        public void setAreaName(String areaName) {
            this.areaName = areaName;
        }

        public ArrayList<City> getCities() {
            return cities;
        }

        public void setCities(ArrayList<City> cities) {
            this.cities = cities;
        }
    }

    /** A city and its counties. */
    public static class City {
        private String areaName;
        private ArrayList<County> counties = new ArrayList<>();

        public City() {
        }

        public String getAreaName() {
            return areaName;
        }

        public void setAreaName(String areaName) {
            this.areaName = areaName;
        }

        public ArrayList<County> getCounties() {
            return counties;
        }

        public void setCounties(ArrayList<County> counties) {
            this.counties = counties;
        }
    }

    /** A county. */
    public static class County {
        private String areaName;

        public County() {
        }

        public String getAreaName() {
            return areaName;
        }

        public void setAreaName(String areaName) {
            this.areaName = areaName;
        }
    }

    private final Activity activity;
    private final ArrayList<Province> provinces;
    private String selectedProvince;
    private String selectedCity;
    private String selectedCounty;
    private OnAddressPickListener listener;

    private NumberPicker provincePicker;
    private NumberPicker cityPicker;
    private NumberPicker countyPicker;

    public AddressPicker(Activity activity, ArrayList<Province> data) {
        this.activity = activity;
        this.provinces = data == null ? new ArrayList<Province>() : data;
    }

    /** The names the wheels start on; a name not in the data leaves that wheel on its first entry. */
    public void setSelectedItem(String province, String city, String county) {
        selectedProvince = province;
        selectedCity = city;
        selectedCounty = county;
    }

    public void setOnAddressPickListener(OnAddressPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        provincePicker = wheel();
        cityPicker = wheel();
        countyPicker = wheel();

        List<String> provinceNames = new ArrayList<>();
        for (Province p : provinces) {
            provinceNames.add(p.getAreaName());
        }
        fill(provincePicker, provinceNames, selectedProvince);
        fillCities(selectedCity, selectedCounty);

        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillCities(null, null);
            }
        });
        cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillCounties(null);
            }
        });

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        wheels.addView(provincePicker, lp);
        wheels.addView(cityPicker, new LinearLayout.LayoutParams(lp));
        wheels.addView(countyPicker, new LinearLayout.LayoutParams(lp));

        new AlertDialog.Builder(activity)
                .setView(wheels)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Province province = currentProvince();
                        City city = currentCity();
                        County county = currentCounty();
                        if (listener != null) {
                            listener.onAddressPicked(nameOf(province == null ? null : province.getAreaName()),
                                    nameOf(city == null ? null : city.getAreaName()),
                                    nameOf(county == null ? null : county.getAreaName()));
                        }
                    }
                })
                .show();
    }

    private NumberPicker wheel() {
        NumberPicker picker = new NumberPicker(activity);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    private Province currentProvince() {
        return provinces.isEmpty() ? null : provinces.get(provincePicker.getValue());
    }

    private City currentCity() {
        Province province = currentProvince();
        if (province == null || province.getCities() == null || province.getCities().isEmpty()) {
            return null;
        }
        return province.getCities().get(cityPicker.getValue());
    }

    private County currentCounty() {
        City city = currentCity();
        if (city == null || city.getCounties() == null || city.getCounties().isEmpty()) {
            return null;
        }
        return city.getCounties().get(countyPicker.getValue());
    }

    private void fillCities(String cityName, String countyName) {
        Province province = currentProvince();
        List<String> names = new ArrayList<>();
        if (province != null && province.getCities() != null) {
            for (City c : province.getCities()) {
                names.add(c.getAreaName());
            }
        }
        fill(cityPicker, names, cityName);
        fillCounties(countyName);
    }

    private void fillCounties(String countyName) {
        City city = currentCity();
        List<String> names = new ArrayList<>();
        if (city != null && city.getCounties() != null) {
            for (County c : city.getCounties()) {
                names.add(c.getAreaName());
            }
        }
        fill(countyPicker, names, countyName);
    }

    /** Shows names on the wheel (one blank entry when empty) and selects the named one, else the first. */
    private static void fill(NumberPicker picker, List<String> names, String selected) {
        String[] shown = new String[Math.max(1, names.size())];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = i < names.size() ? nameOf(names.get(i)) : "";
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(shown.length - 1);
        picker.setDisplayedValues(shown);
        int index = selected == null ? -1 : names.indexOf(selected);
        picker.setValue(Math.max(0, index));
    }

    private static String nameOf(String name) {
        return name == null ? "" : name;
    }
}
