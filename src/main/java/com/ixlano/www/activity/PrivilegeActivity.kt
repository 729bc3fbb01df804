/*
 * Declares an activity with no behaviour beyond what AppCompatActivity provides.
 */
package com.ixlano.www.activity

import androidx.appcompat.app.AppCompatActivity

class PrivilegeActivity : AppCompatActivity()
