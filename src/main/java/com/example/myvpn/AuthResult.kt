package com.example.myvpn

/** Autentifikatsiya natijasi: token va foydalanuvchi ismi. */
data class AuthResult(val token: String, val userName: String)
