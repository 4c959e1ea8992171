package com.lanvino.common.uiframework.presenters

/** Marks the enums whose entries name presenter events. */
interface IPresenterEventTypeEnum
