package com.galvotor.taxiquick.Auth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;

import com.galvotor.taxiquick.Auth.Fragment.AuthFragment;
import com.galvotor.taxiquick.R;

public class PanelActivity extends AppCompatActivity {
    FragmentContainerView fragmentContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel);

        // AuthFragment is the root and is not added to the back stack, so pressing Back from it
        // leaves this activity. A recreated activity keeps the fragments it restores.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, new AuthFragment());
            transaction.commit();
        }
    }
}
