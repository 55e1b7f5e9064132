package cn.fenroren.okichat.android
