package com.galvotor.taxiquick.Main.Panel.Services;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galvotor.taxiquick.Main.Panel.Services.Fragments.DetailsServiceFragment;
import com.galvotor.taxiquick.Main.Panel.Services.Fragments.ListService.ListServiceFragment;
import com.galvotor.taxiquick.R;

public class ListServiceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_service);

        // Without an id_service extra, the list of the user's services is shown instead.
        // savedInstanceState is not checked, so recreating the activity replaces the restored
        // fragment with a new one.
        if(getIntent().hasExtra("id_service") ){
            String id_service=getIntent().getStringExtra("id_service");
            FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
            DetailsServiceFragment fragment=new DetailsServiceFragment();
            fragment.SetServiceData(id_service,null);
            transaction.replace(R.id.fragmentContainer2,fragment);
            transaction.commit();
        }else{
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer2,new ListServiceFragment()).commit();
        }

    }
}
