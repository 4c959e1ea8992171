package com.lanvino.common.uiframework.presenters

/** An event a presenter sends to its screen: [type] names it, [data] carries its value. */
class PresenterEvent(val type: IPresenterEventTypeEnum, val data: Any?)
