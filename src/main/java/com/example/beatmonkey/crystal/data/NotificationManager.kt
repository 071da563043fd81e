package com.example.beatmonkey.crystal.data
