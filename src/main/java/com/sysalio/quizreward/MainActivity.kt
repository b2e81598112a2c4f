package com.sysalio.quizreward

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
