package model

/**
 * Stand-in for UpdateAppUtils' model.UiConfig (no registry here serves the library): the stand-in
 * dialog has one look whatever the type.
 */
class UiConfig(val uiType: String)
