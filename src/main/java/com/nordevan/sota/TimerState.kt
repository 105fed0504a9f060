/*
 * Timer phases that TimerService switches between and broadcasts with ticks.
 */
package com.nordevan.sota

enum class TimerState { Off, BeforePull, TimeoutBetweenPoints, Idle, TimeoutDuringPoint  }
