/*
 * Shows the sign-in entry screen with two cards, one opening RegisterFragment and the other
 * LoginFragment. Each click replaces the contents of fragmentContainer with slide and fade
 * animations and adds the transaction to the back stack, so Back returns to this screen.
 */
package com.galvotor.taxiquick.Auth.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.galvotor.taxiquick.R;

public class AuthFragment extends Fragment {

   View view;

   CardView card_register,card_login;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_auth, container, false);

        Cast();

        return view;
    }

    /**
     * Runs after inflation and expects both card ids in the layout; a missing card would make
     * setOnClickListener throw.
     */
    void Cast(){
        card_register = view.findViewById(R.id.card_register);
        card_login = view.findViewById(R.id.card_login);

        card_register.setOnClickListener(view -> {
            RegisterFragment registerFragment = new RegisterFragment();
            // The four animations are, in order, enter, exit, pop-enter and pop-exit, so going
            // back plays the fade-in and slide-out pair.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in, R.anim.fade_out_fragment,
                            R.anim.fade_in_fragment, R.anim.slide_out)
                    .replace(R.id.fragmentContainer,registerFragment)
                    .addToBackStack(null)
                    .commit();
        });

        card_login.setOnClickListener(view -> {
            LoginFragment loginFragment = new LoginFragment();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in, R.anim.fade_out_fragment,
                            R.anim.fade_in_fragment, R.anim.slide_out)
                    .replace(R.id.fragmentContainer,loginFragment)
                    .addToBackStack(null)
                    .commit();
        });
    }
}
