/*
 * Cancel-button listener that checkUpdateTask hands to the update dialog; onClick only returns
 * false.
 */
package com.valrero.shadowrocket.ui

import listener.OnBtnClickListener

class CheckUpdateCancelClickListener: OnBtnClickListener {
                        override fun onClick(): Boolean {
                            return false
                        }
                    }
