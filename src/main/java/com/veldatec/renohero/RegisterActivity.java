/*
 * Shows the registration form through the shared profile setup, then asks the user to pick an
 * account type in an overlay dialog. Choosing a type records it with setUserType and hides the
 * overlay, while the close button leaves the screen.
 */
package com.veldatec.renohero;

import android.os.Bundle;
import android.view.View;

public class RegisterActivity extends ProfileBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		baseSetup();
		
		profileBaseSetup(true);
		
	    int userTypeButtons[] = {R.id.close_button, R.id.client_user_type, R.id.construct_user_type, R.id.worker_user_type};
	    assignOnClick(findViewById(R.id.user_type_dialog), userTypeButtons, userTypeClick);
	}

    private View.OnClickListener userTypeClick = new View.OnClickListener(){
		@Override
        public void onClick(View v){
            // Type codes don't follow button order: client is 0, worker is 1 and construct is 2.
            switch (v.getId()){
            case R.id.close_button:
            	finish();
            	break;
            case R.id.client_user_type:
                setUserType(0);
                findViewById(R.id.user_type_dialog).setVisibility(View.GONE);
            	break;
            case R.id.construct_user_type:
                setUserType(2);
                findViewById(R.id.user_type_dialog).setVisibility(View.GONE);
            	break;
            case R.id.worker_user_type:
                setUserType(1);
                findViewById(R.id.user_type_dialog).setVisibility(View.GONE);
            	break;
            }
        }
    };
    
}
