/*
 * Shows the user's list of services. onCreateView inflates the layout and calls Cast, which binds
 * the toolbar and state panels and then immediately calls GetData, so each new view starts one
 * fetch through ApiServices.ListServices. GetData leaves only the searching panel visible. The
 * callback then switches to the list, the no-data panel or the refresh panel, and a tapped row
 * opens DetailsServiceFragment on top.
 */
package com.galvotor.taxiquick.Main.Panel.Services.Fragments.ListService;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvotor.taxiquick.Main.Panel.Services.ApiServices;
import com.galvotor.taxiquick.Main.Panel.Services.DataModelListService;
import com.galvotor.taxiquick.Main.Panel.Services.Fragments.DetailsServiceFragment;
import com.galvotor.taxiquick.R;

import java.util.List;

public class ListServiceFragment extends Fragment {

    View view;
    ImageView Im_close;
    TextView Tv_title;
    RecyclerView recyclerview_list_service;
    LinearLayout linear_search;
    LinearLayout linear_refresh;
    LinearLayout linear_no_data;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_service, container, false);
        Cast();
        return view;
    }

    void Cast(){

        Im_close = view.findViewById(R.id.img_back);
        Tv_title = view.findViewById(R.id.tv_text_toolbar);
        Tv_title.setText("سرویس های من");
        // Routed through the activity's back dispatcher, so closing behaves the same as the system
        // back key.
        Im_close.setOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());

        recyclerview_list_service = view.findViewById(R.id.recyclerview_list_service);
        linear_search = view.findViewById(R.id.linear_search);
        linear_refresh = view.findViewById(R.id.linear_refresh);
        linear_no_data = view.findViewById(R.id.linear_no_data);

        GetData();
    }


    void GetData(){

        // Every panel is reset before the request, so a repeated call starts from the searching
        // state alone.
        recyclerview_list_service.setVisibility(View.GONE);
        linear_refresh.setVisibility(View.GONE);
        linear_no_data.setVisibility(View.GONE);
        linear_search.setVisibility(View.VISIBLE);

        ApiServices apiServices = new ApiServices(getContext());
        apiServices.ListServices(new ApiServices.ResponseList() {
            @Override
            public void List(List<DataModelListService> dataModelListServiceList) {

                // Only a non-empty list builds an adapter; a fresh adapter and layout manager are
                // set each time a result arrives, and an empty result goes to ShowNoData.
                if (dataModelListServiceList.size() > 0){

                    linear_search.setVisibility(View.GONE);
                    recyclerview_list_service.setVisibility(View.VISIBLE);

                    AdapterListService adapterListService = new AdapterListService(getContext(),
                            dataModelListServiceList, new AdapterListService.OnItemClick() {
                        @Override
                        public void Data(DataModelListService dataModelListService) {

                            DetailsServiceFragment detailsServiceFragment = new DetailsServiceFragment();
                            // The details screen receives the tapped model itself, with an empty
                            // string as the first argument.
                            detailsServiceFragment.SetServiceData("",dataModelListService);
                            FragmentManager fr = getParentFragmentManager();
                            FragmentTransaction ft = fr.beginTransaction();
                            // Uses the back stack and add rather than replace, so the list stays
                            // underneath and back removes only the details screen.
                            ft.addToBackStack(null);
                            ft.add(R.id.Rel_root,detailsServiceFragment);
                            ft.commit();

                        }
                    });
                    recyclerview_list_service.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerview_list_service.setAdapter(adapterListService);

                } else {

                    ShowNoData();
                }

            }

            @Override
            public void error(String error) {

                // Any request error leaves just the refresh panel visible.
                ShowRefresh();

            }
        });

    }

    void ShowRefresh(){

        recyclerview_list_service.setVisibility(View.GONE);
        linear_search.setVisibility(View.GONE);
        linear_refresh.setVisibility(View.VISIBLE);

    }

    void ShowNoData(){

        recyclerview_list_service.setVisibility(View.GONE);
        linear_search.setVisibility(View.GONE);
        linear_refresh.setVisibility(View.GONE);
        linear_no_data.setVisibility(View.VISIBLE);

    }
}
